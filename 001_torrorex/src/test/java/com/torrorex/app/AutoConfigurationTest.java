/*
 * Boots the test application on a random port and drives its controllers through MockMvc to check
 * the library's auto-configured pieces end to end. It covers Pd parameter conversion and defaults,
 * JsonBody binding, PageDb pagination rendered by JsonView with gzip, JsonWapper and
 * ParserRequestMap arguments, relative path rewriting and dynamic bean registration. One test
 * parses dates from ParserRequestMap instances on four threads at once, checking that results stay
 * correct under concurrent use.
 */
package com.torrorex.app;

import com.torrorex.YvanConfiguration;
import com.torrorex.platform.SpringDynamicCreationUtil;
import com.torrorex.platform.mvc.ParserRequestMap;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.util.StreamUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public class AutoConfigurationTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ApplicationContext context;

    @Test
    public void relativeDirectoryReplacesDotSlash() {
        // Passes only when a leading ./ is resolved against /opt/app. A location with a classpath:
        // prefix has to come back unchanged.
        assertEquals("/opt/app/a.yml", YvanConfiguration.tryReplaceRelativeDirectory("./a.yml"));
        assertEquals("classpath:a.yml", YvanConfiguration.tryReplaceRelativeDirectory("classpath:a.yml"));
    }

    @Test
    public void pdConvertsRequiresAndDefaults() throws Exception {
        // The handler adds one to id and, with name absent, uses its default, giving "8:none".
        mvc.perform(get("/pd?id=7")).andExpect(content().string("8:none"));
        mvc.perform(get("/pd?id=7&name=x")).andExpect(content().string("8:x"));
        try {
            // MockMvc rethrows the handler failure wrapped, so the resolver's message is looked
            // for on the cause.
            mvc.perform(get("/pd"));
            fail("a missing required parameter must fail");
        } catch (Exception e) {
            assertTrue(e.getCause().getMessage().contains("Missing parameter 'id'"));
        }
    }

    @Test
    public void jsonBodyBindsWholeBodyAndOneField() throws Exception {
        // One body feeds two parameters: the whole Order and the field items as a List<Item>. The
        // result is "pen" plus count 3, "pen3". The second parameter relies on the cached tree,
        // because the body reader is already consumed.
        mvc.perform(post("/json-body").contentType(MediaType.APPLICATION_JSON).content("{\"items\":[{\"name\":\"pen\",\"count\":3}]}"))
                .andExpect(content().string("pen3"));
        // Strict comparison: the map must come back with exactly the posted keys and values.
        mvc.perform(post("/json-body-map").contentType(MediaType.APPLICATION_JSON).content("{\"a\":1,\"b\":[2]}"))
                .andExpect(content().json("{\"a\":1,\"b\":[2]}", true));
    }

    @Test
    public void pageDbFromPageAndSizeRendersPagination() throws Exception {
        // page 2 and size 5 should render pagination size 5, current 2 and total 0, with data
        // true.
        mvc.perform(get("/page?page=2&size=5"))
                .andExpect(content().json("{\"success\":true,\"data\":true,\"pagination\":{\"size\":5,\"current\":2,\"total\":0}}"));
        // Without page, the data flag is expected to be false.
        mvc.perform(get("/page?size=5")).andExpect(content().json("{\"data\":false}"));
    }

    @Test
    public void jsonWapperHoldsBody() throws Exception {
        // The body is posted without a content type and still has to reach the JsonWapper
        // parameter, where the path a, b yields "c".
        mvc.perform(post("/wapper").content("{\"a\":{\"b\":\"c\"}}")).andExpect(content().string("c"));
    }

    @Test
    public void parserRequestMapTrimsAndConverts() throws Exception {
        // name has the values " x " and "y", and the test expects the trimmed first value. n "4"
        // gives 4, and the absent key gives its default 9, so the result is "x:4:9".
        mvc.perform(get("/params").param("name", " x ", "y").param("n", "4"))
                .andExpect(content().string("x:4:9"));
    }

    @Test
    public void parserRequestMapParsesDatesOnManyThreadsAtOnce() throws Exception {
        // Four threads run 2000 tasks. Each task has its own map, but all of them parse at the
        // same time.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Callable<Boolean>> calls = new ArrayList<>();
            for (int i = 0; i < 2000; i++) {
                // Cycles days 01 to 28: i = 30 gives 30 % 28 + 1 = 3, so "2024-01-03".
                String day = String.format("2024-01-%02d", i % 28 + 1);
                ParserRequestMap map = new ParserRequestMap(Collections.singletonMap("d", new String[]{day + " 10:20:30"}));
                // Each task checks that the datetime parse keeps the time and that the date parse
                // gives midnight of the same day.
                calls.add(() -> Timestamp.valueOf(day + " 10:20:30").equals(map.getDatetimeTimestamp("d", 0, null))
                        && Timestamp.valueOf(day + " 00:00:00").equals(map.getDateTimestamp("d", 0, null)));
            }
            // invokeAll waits for every task. get rethrows a task's exception as
            // ExecutionException, which also fails the test.
            for (Future<Boolean> result : pool.invokeAll(calls)) {
                assertTrue(result.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void jsonViewWritesEmptyObjectAndGzips() throws Exception {
        // A null model is expected to render as an empty JSON object.
        mvc.perform(get("/empty")).andExpect(content().string("{}"));
        // Without size, the pagination size is expected to default to 10. Asking for gzip must
        // produce a gzip Content-Encoding header.
        MvcResult result = mvc.perform(get("/page?page=1").header("Accept-Encoding", "gzip"))
                .andExpect(header().string("Content-Encoding", "gzip")).andReturn();
        // The raw body is compressed, so it is decompressed and decoded as UTF-8 before the text
        // is checked.
        String json = StreamUtils.copyToString(new GZIPInputStream(new ByteArrayInputStream(result.getResponse().getContentAsByteArray())), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"pagination\":{\"size\":10,\"current\":1,\"total\":0}"));
    }

    @Test
    public void dynamicBeanIsRegisteredAndCreated() {
        // Registers a bean definition after startup. getBean then has to create an instance from
        // it.
        SpringDynamicCreationUtil.addIntoSpringContext(context, "dynamicList",
                BeanDefinitionBuilder.genericBeanDefinition(ArrayList.class).getBeanDefinition());
        assertTrue(context.getBean("dynamicList") instanceof ArrayList);
    }
}
