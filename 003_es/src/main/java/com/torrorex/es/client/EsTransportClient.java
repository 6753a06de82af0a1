/*
 * Runs Elasticsearch searches from a path or an index/type pair plus a JSON query body, and wraps
 * the response as a RestFulResult. The two string overloads split comma-separated index names into
 * a SearchRequest and delegate to the SearchRequest overload. That overload parses the body into a
 * SearchSourceBuilder, runs the search on the static EsAutoConfiguration.client and blocks for the
 * answer. Each call is recorded with EsWallInterceptor against its start time, both on success and
 * on IOException. isEnable reports whether that static client is set.
 */
package com.torrorex.es.client;

import com.google.gson.Gson;
import com.torrorex.es.RestFulResult;
import com.torrorex.es.meter.interceptor.EsWallInterceptor;
import com.torrorex.platform.StringUtils;
import com.torrorex.spring.autoconfig.EsAutoConfiguration;

import java.io.IOException;
import java.util.Collections;

import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Runs searches through EsAutoConfiguration's client and records each call, successful or failed
 * on IOException, with EsWallInterceptor.
 */
public class EsTransportClient {

    public EsTransportClient() {
    }

    /**
     * True only while EsAutoConfiguration holds a client.
     */
    public boolean isEnable() {
        if(EsAutoConfiguration.client != null) {
            return true;
        }
        return false;
    }

    public RestFulResult search(String path, String body) throws IOException {
        // String.replace removes every occurrence, so only the index list is left; for example
        // "a,b/_search?ignore_unavailable=true" becomes "a,b", which splits into indices "a" and
        // "b".
        path = path.replace("/_search", "");
        path = path.replace("?ignore_unavailable=true", "");
        return this.search(new SearchRequest().indices(this.getIndicesByIndexStr(path)), body);
    }

    public RestFulResult search(String index, String type, String body) throws IOException {
        // A null or empty type sets no type filter on the request.
        if(StringUtils.isNullOrEmpty(type)) {
            return this.search(new SearchRequest().indices(this.getIndicesByIndexStr(index)), body);
        } else {
            return search(new SearchRequest().indices(this.getIndicesByIndexStr(index)).types(type), body);
        }
    }

    public RestFulResult search(SearchRequest request, String body) throws IOException {
        long startTime = System.currentTimeMillis();

        SearchSourceBuilder searchSourceBuilder;
        SearchResponse response;
        // The registry is built from SearchModule's named XContents so that query names in the
        // body resolve; try-with-resources closes the parser even when the search fails.
        try (XContentParser parser = XContentFactory.xContent(XContentType.JSON)
                .createParser(
                        new NamedXContentRegistry(
                                new SearchModule(Settings.EMPTY, false, Collections.emptyList())
                                        .getNamedXContents()),
                        body)) {
            searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.parseXContent(new QueryParseContext(parser));
            // fromOptions(true, false, true, false) ignores unavailable indices, does not allow a
            // wildcard to match no index, and expands wildcards to open indices only; actionGet
            // blocks until the response arrives.
            response = new SearchRequestBuilder(EsAutoConfiguration.client, SearchAction.INSTANCE)
                    .setIndices(request.indices())
                    .setTypes(request.types())
                    .setSource(searchSourceBuilder)
                    .setIndicesOptions(IndicesOptions.fromOptions(true, false, true, false))
                    .execute()
                    .actionGet();
        } catch (IOException ex) {
            // Only IOException is recorded as a failure before being rethrown; any other exception
            // propagates without a record.
            EsWallInterceptor.getInstance().record(startTime, "", body, false, 5);
            throw ex;
        }

        // 转成字符串
        String responseBody = response.toString();

        // Reaching this point always yields succeeded=true and code 200, with the SearchResponse's
        // toString output as the JSON.
        RestFulResult result = new RestFulResult(new Gson());
        result.setSucceeded(true);
        result.setResponseCode(200);
        result.setJsonString(responseBody);

        EsWallInterceptor.getInstance().record(startTime, "", body, true, 5);

        return result;
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b".
     */
    private String[] getIndicesByIndexStr(String index) {
        return index.split(",");
    }
}
