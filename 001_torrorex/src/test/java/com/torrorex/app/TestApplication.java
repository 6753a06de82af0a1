/*
 * Defines a Spring Boot application with one REST controller for the tests to call. Each endpoint
 * exercises one argument or view type of the library: Pd-converted parameters, JsonBody bindings
 * into Order and Item, PageDb, JsonView, JsonWapper, raw bytes and ParserRequestMap. Each handler
 * returns a short string or value built from its inputs, so a test can assert on it directly.
 */
package com.torrorex.app;

import com.torrorex.JsonWapper;
import com.torrorex.platform.mvc.JsonBody;
import com.torrorex.platform.mvc.JsonView;
import com.torrorex.platform.mvc.Model;
import com.torrorex.platform.mvc.PageDb;
import com.torrorex.platform.mvc.ParserRequestMap;
import com.torrorex.platform.mvc.Pd;

import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * The library's auto-configurations loaded by an application outside its packages.
 */
@SpringBootApplication
public class TestApplication {

    /**
     * Public fields let Jackson bind JSON properties without setters.
     */
    public static class Item {
        public String name;
        public int count;
    }

    public static class Order {
        public List<Item> items;
    }

    @RestController
    public static class TestController {

        @GetMapping("/pd")
        public String pd(@Pd(name = "id") Integer id, @Pd(name = "name", required = false, defaultValue = "none") String name) {
            return (id + 1) + ":" + name;
        }

        @PostMapping("/json-body")
        public String jsonBody(@JsonBody Order order, @JsonBody("items") List<Item> items) {
            return order.items.get(0).name + items.get(0).count;
        }

        @PostMapping("/json-body-map")
        public Map<String, Object> jsonBodyMap(@JsonBody Map<String, Object> body) {
            return body;
        }

        @GetMapping("/page")
        public ModelAndView page(PageDb pageDb) {
            // The data value is the page's enable flag, which the tests expect to be true only
            // when page is given.
            return new ModelAndView(new JsonView(Model.newSuccess(pageDb, pageDb.isEnable())));
        }

        @GetMapping("/empty")
        public ModelAndView empty() {
            // The cast selects the JsonView constructor taking an Object for the null model.
            return new ModelAndView(new JsonView((Object) null));
        }

        @PostMapping("/wapper")
        public String wapper(JsonWapper jw) {
            return jw.asStr("a", "b");
        }

        @GetMapping("/bytes")
        public byte[] bytes() {
            // The same three bytes that CaptureTest compares against.
            return new byte[]{(byte) 0xff, 0, (byte) 0x80};
        }

        @GetMapping("/params")
        public String params(ParserRequestMap map) {
            // With name " x ", "y" and n "4", the test expects "x:4:9", the absent key falling
            // back to 9.
            return map.get("name") + ":" + map.getInteger("n") + ":" + map.getLong("absent", 9L);
        }
    }
}
