/*
 * Web endpoints that each exercise one argument-binding or response feature of the platform's mvc
 * and idempotent modules, wrapping results in a success Model.
 */
package com.torrorex.example;

import com.torrorex.JsonWapper;
import com.torrorex.idempotent.Idempotent;
import com.torrorex.idempotent.IdempotentRequest;
import com.torrorex.platform.mvc.JsonBody;
import com.torrorex.platform.mvc.JsonView;
import com.torrorex.platform.mvc.Model;
import com.torrorex.platform.mvc.PageDb;
import com.torrorex.platform.mvc.ParserRequestMap;
import com.torrorex.platform.mvc.Pd;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
public class ExampleController {

    @GetMapping("/pd")
    public Model<String> pd(@Pd(name = "name") String name, @Pd(name = "age", required = false, defaultValue = "18") Integer age) {
        return Model.newSuccess(name + " is " + age);
    }

    @PostMapping("/json-body")
    public Model<List<String>> jsonBody(@JsonBody("tags") List<String> tags) {
        return Model.newSuccess(tags);
    }

    @GetMapping("/page")
    public ModelAndView page(PageDb pageDb) {
        // JsonView renders the page info with an empty row list.
        return new ModelAndView(new JsonView(Model.newSuccess(pageDb, Collections.emptyList())));
    }

    @PostMapping("/json-wapper")
    public Model<Map<String, Object>> jsonWapper(JsonWapper jw) {
        return Model.newSuccess(jw.getInnerMap());
    }

    @GetMapping("/params")
    public Model<Object> params(ParserRequestMap params) {
        // Returns 0 when the id parameter is missing.
        return Model.newSuccess(params.getInteger("id", 0));
    }

    @Idempotent
    @PostMapping("/order")
    public Object order(@IdempotentRequest HttpServletRequest request) throws InterruptedException {
        // Keeps the first request running for 3 s so that a repeated request arrives while it is
        // still in progress.
        Thread.sleep(3000);
        return Model.newSuccess("ordered");
    }
}
