package com.torrorex.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrorex.JsonWapper;
import com.torrorex.YvanUtil;
import com.torrorex.es.BulkAction;
import com.torrorex.es.RestFulResult;
import com.torrorex.es.client.EsTransportClient;
import com.torrorex.es.config.EsConfig;
import com.torrorex.es.exception.EsExecRateLimiterException;
import com.torrorex.es.meter.EsMeterInfo;
import com.torrorex.es.meter.interceptor.EsWallInterceptor;
import com.torrorex.spring.autoconfig.EsAutoConfiguration;

import io.micrometer.core.instrument.Metrics;
import io.searchbox.client.JestClient;
import io.searchbox.client.JestClientFactory;
import io.searchbox.client.config.HttpClientConfig;
import io.searchbox.indices.DeleteIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.transport.TransportClient;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Against the Elasticsearch node of stubs/start.sh, through the client that EsAutoConfiguration
 * builds from jzt.es.transport-address.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
public class ElasticsearchTest {

    /**
     * Query body that matches every document; every search in these tests uses it.
     */
    private static final String MATCH_ALL = "{\"query\":{\"match_all\":{}}}";

    private static JestClient jestClient;

    @Autowired
    private EsConfig esConfig;

    /**
     * Built directly, not injected; whether it is enabled depends on the static
     * EsAutoConfiguration.client, as searchReturnsIndexedHits shows.
     */
    private final EsTransportClient client = new EsTransportClient();

    @BeforeClass
    public static void indexGoods() throws Exception {
        JestClientFactory factory = new JestClientFactory();
        factory.setHttpClientConfig(new HttpClientConfig.Builder("http://127.0.0.1:9200").readTimeout(60000).build());
        jestClient = factory.getObject();
        // Dropping both indices lets the counts start from empty on every run; the delete results
        // are not checked.
        jestClient.execute(new DeleteIndex.Builder("goods").build());
        jestClient.execute(new DeleteIndex.Builder("bulk").build());
        // Indexes two documents, ids 1 and 2; the helper sets refresh to "true" so the total of 2
        // expected later is visible at once.
        bulk("{\"index\":{\"_index\":\"goods\",\"_type\":\"doc\",\"_id\":\"1\"}}", "{\"name\":\"pen\"}",
                "{\"index\":{\"_index\":\"goods\",\"_type\":\"doc\",\"_id\":\"2\"}}", "{\"name\":\"ink\"}");
    }

    @Before
    public void bindRequest() {
        // The map is static, so entries from earlier tests would otherwise distort the count and
        // size checks.
        EsWallInterceptor.METER_INFO_MAP.clear();
        // Default request path "/search", which the wall reads from the bound request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest("GET", "/search")));
    }

    @After
    public void unbindRequest() {
        RequestContextHolder.resetRequestAttributes();
        // rateLimiterStopsSearchesOverTheRate adds entries to this map; clearing it keeps later
        // tests unlimited.
        esConfig.getWall().getRateLimiter().clear();
    }

    @Test
    public void bulkIndexesThroughRestFulAction() throws Exception {
        // The "bulk" index was dropped before the class ran, so indexing id 1 yields "created".
        RestFulResult result = bulk("{\"index\":{\"_index\":\"bulk\",\"_type\":\"doc\",\"_id\":\"1\"}}", "{\"name\":\"pen\"}");
        assertTrue(result.getJsonString(), result.isSucceeded());
        assertEquals("created", result.getJsonObject().getAsJsonArray("items").get(0).getAsJsonObject()
                .getAsJsonObject("index").get("result").getAsString());

        // An action line with an unknown operation makes the whole request fail with HTTP 400.
        RestFulResult error = bulk("{\"unknown\":{}}");
        assertFalse(error.isSucceeded());
        assertEquals(400, error.getResponseCode());
    }

    @Test
    public void searchReturnsIndexedHits() throws Exception {
        assertTrue(client.isEnable());
        // Searches by a raw path, by index and type, and by index with a null type all find both
        // documents; the type "other" finds none.
        assertEquals(2, total(client.search("goods/_search", MATCH_ALL)));
        assertEquals(2, total(client.search("goods", "doc", MATCH_ALL)));
        assertEquals(2, total(client.search("goods", null, MATCH_ALL)));
        assertEquals(0, total(client.search("goods", "other", MATCH_ALL)));

        // The static client is set to null only to check isEnable, and it is restored in finally
        // so other tests keep working.
        TransportClient configured = EsAutoConfiguration.client;
        EsAutoConfiguration.client = null;
        try {
            assertFalse(client.isEnable());
        } finally {
            EsAutoConfiguration.client = configured;
        }
    }

    @Test
    public void wallCountsEachSearchUnderItsCallSite() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Alternates the bound request between "/search" and "/other", so one call site
            // gathers two paths.
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest("GET", i % 2 == 0 ? "/search" : "/other")));
            client.search("goods/_search", MATCH_ALL);
            Thread.sleep(100);
        }
        // All four searches run from the same line, so they share a single site key.
        String site = site("wallCountsEachSearchUnderItsCallSite");
        EsMeterInfo info = EsWallInterceptor.METER_INFO_MAP.get(site);
        // a new call site's first search comes before its first time slot and is not counted
        assertTrue(info.toString(), info.getCount() >= 2);
        assertTrue(info.getMaxTime() >= 0);
        // Paths are kept in first-seen order, which is also the order of the comma-joined tag
        // checked next.
        assertEquals(new LinkedHashSet<>(Arrays.asList("/search", "/other")), info.getRequestPaths());
        assertEquals("/search,/other", Metrics.globalRegistry.find("es.wall.count").tag("exec_class_method_line", site).functionCounter().getId().getTag("path"));
        assertNotNull(Metrics.globalRegistry.find("es.wall.max_time").tag("exec_class_method_line", site).gauge());
    }

    @Test
    public void credentialsBindUnderEsPrefix() {
        assertEquals("elastic", esConfig.getUsername());
        assertEquals("changeme", esConfig.getPassword());
    }

    @Test
    public void maxCacheCountTrimsTheMap() {
        // Levels stay below the current stack depth and stop at 29, so each recorded level refers
        // to an existing frame.
        int depth = Thread.currentThread().getStackTrace().length;
        for (int level = 1; level < Math.min(30, depth); level++) {
            EsWallInterceptor.getInstance().record(System.currentTimeMillis(), "goods", MATCH_ALL, true, level);
        }
        // es.wall.max-cache-count 20: 8 entries are dropped once the map holds 12
        assertTrue(EsWallInterceptor.METER_INFO_MAP.toString(), EsWallInterceptor.METER_INFO_MAP.size() < 12);
    }

    @Test
    public void rateLimiterStopsSearchesOverTheRate() throws Exception {
        boolean limited = false;
        // Stops at the first rate-limit exception or after ten searches.
        for (int i = 0; i < 10 && !limited; i++) {
            try {
                client.search("goods/_search", MATCH_ALL);
            } catch (EsExecRateLimiterException e) {
                limited = true;
            }
            // The put follows the search because site() needs the key that the search recorded; it
            // maps 2 to this test's call site.
            esConfig.getWall().getRateLimiter().put(2, Collections.singleton(site("rateLimiterStopsSearchesOverTheRate")));
        }
        assertTrue(limited);
    }

    private static String site(String method) {
        String prefix = ElasticsearchTest.class.getName() + "-" + method + "-";
        // Returns the first matching key; get() throws NoSuchElementException if that method has
        // not recorded anything yet.
        return EsWallInterceptor.METER_INFO_MAP.keySet().stream().filter(key -> key.startsWith(prefix)).findFirst().get();
    }

    private static RestFulResult bulk(String... lines) throws Exception {
        List<JsonWapper> documents = new ArrayList<>();
        for (String line : lines) {
            // Each line becomes its own document, in order, so action lines and source lines stay
            // paired.
            documents.add(new JsonWapper(YvanUtil.objectMapper.readValue(line, Map.class)));
        }
        BulkAction action = new BulkAction(LoggerFactory.getLogger(ElasticsearchTest.class));
        action.setRefresh("true");
        action.setDocuments(documents);
        return action.bulk(jestClient);
    }

    private static long total(RestFulResult result) throws Exception {
        JsonNode json = YvanUtil.objectMapper.readTree(result.getJsonString());
        // Reads hits.total as a plain number from the raw JSON string.
        return json.get("hits").get("total").asLong();
    }
}
