/*
 * Boots the test application with MockMvc and checks several auto-configured features. A
 * TracingCollector made by the injected factory must write one span, as a JSON array, to the
 * ZIPKIN logger. The metrics filter must count and time a request and add a host header, and
 * FilterUtils must skip static and image paths. A bean definition added at runtime must also be
 * creatable from the context. The counter and timer are the named metric beans that the filter
 * updates.
 */
package com.torrorex.app;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.JsonNode;
import com.torrorex.YvanUtil;
import com.torrorex.metrics.FilterUtils;
import com.torrorex.spring.SpringDynamicCreationUtil;
import com.torrorex.zipkin.TracingCollector;
import com.torrorex.zipkin.TracingCollectorFactory;
import com.torrorex.zipkin.TracingCollectorType;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
@AutoConfigureMockMvc
public class AutoConfigurationTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TracingCollectorFactory tracingCollectorFactory;

    @Autowired
    @Qualifier("metricsRequestCount")
    private Counter requestCount;

    @Autowired
    @Qualifier("metricsExecuteTime")
    private Timer executeTime;

    @Test
    public void tracingWritesSpansToZipkinLogger() throws Exception {
        // A ListAppender keeps logged events in memory, but only once it is started. Attaching it
        // to the ZIPKIN logger lets the span JSON written there be read back.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger("ZIPKIN")).addAppender(appender);

        // A null trace id is passed, so the collector is expected to make its own, 32 characters
        // long, as asserted below.
        TracingCollector collector = tracingCollectorFactory.create(null, "span-1", "parent-1", TracingCollectorType.SERVER_RECEIVE);
        collector.beforeInvoke();
        collector.addException(new IllegalStateException("boom"));
        collector.afterInvoke();

        // The expected full name is the calling class and test method joined by a dash, as seen
        // from inside this method.
        assertEquals(getClass().getName() + "-tracingWritesSpansToZipkinLogger", collector.getFullName());
        // The logged message is a JSON array whose first element is the span.
        JsonNode span = YvanUtil.objectMapper.readTree(appender.list.get(0).getFormattedMessage()).get(0);
        // The span name and the endpoint service name are both expected to be the factory's
        // application name, which is demo in this context.
        assertEquals("demo", span.get("name").asText());
        assertEquals(32, span.get("traceId").asText().length());
        assertEquals("parent-1", span.get("parentId").asText());
        // Annotations keep the order in which they were added. The timed sr annotation from
        // beforeInvoke and afterInvoke comes first, then the exception as a key-value annotation.
        JsonNode invoke = span.get("annotations").get(0);
        assertEquals("sr", invoke.get("value").asText());
        assertEquals("demo", invoke.get("endpoint").get("serviceName").asText());
        assertEquals(YvanUtil.getHostIp(), invoke.get("endpoint").get("ipv4").asText());
        assertTrue(invoke.get("timestamp").asLong() > 0 && invoke.get("duration").asLong() >= 0);
        JsonNode exception = span.get("annotations").get(1);
        assertEquals("exception", exception.get("key").asText());
        assertEquals("boom", exception.get("value").asText());
        assertTrue(exception.get("duration").isNumber());
    }

    @Test
    public void metricFilterCountsAndTimesRequests() throws Exception {
        // The counters are shared beans that other tests may also raise, so they are read first
        // and only the increase is asserted.
        long requests = requestCount.getCount();
        long timed = executeTime.getCount();
        // One request through MockMvc passes the metric filter once. It adds one to both counts
        // and sets the YVAN-HOST header.
        mvc.perform(get("/anything")).andExpect(header().exists("YVAN-HOST"));
        assertEquals(requests + 1, requestCount.getCount());
        assertEquals(timed + 1, executeTime.getCount());

        // Static paths and image suffixes are passed over by the filter; an ordinary API path is
        // not.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/static/app.css");
        assertTrue(FilterUtils.isPass(request));
        request.setRequestURI("/api/logo.png");
        assertTrue(FilterUtils.isPass(request));
        request.setRequestURI("/api/orders");
        assertFalse(FilterUtils.isPass(request));
    }

    @Test
    public void dynamicBeanIsRegisteredAndCreated() {
        // Registers a bean definition in the already running context; getBean then creates the
        // bean from that definition.
        SpringDynamicCreationUtil.addIntoSpringContext(context, "dynamicList",
                BeanDefinitionBuilder.genericBeanDefinition(ArrayList.class).getBeanDefinition());
        assertTrue(context.getBean("dynamicList") instanceof ArrayList);
    }
}
