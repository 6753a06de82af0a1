/*
 * Sends an Elasticsearch bulk request through a JestClient. build joins each document's serialized
 * form into newline-delimited text. bulk then appends the optional wait_for_active_shards and
 * refresh query parameters to /_bulk and posts the result.
 */
package com.torrorex.es;

import com.torrorex.JsonWapper;

import io.searchbox.client.JestClient;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

public class BulkAction {
    private final Logger log;
    private String waitForActiveShards;
    private String refresh;
    private List<JsonWapper> documents;

    public BulkAction(Logger log){
        this.log = log;
        // Starts empty, so bulk adds no wait_for_active_shards parameter unless a value is set.
        this.waitForActiveShards = "";
    }
    public String getWaitForActiveShards() {
        return waitForActiveShards;
    }

    public void setWaitForActiveShards(String waitForActiveShards) {
        this.waitForActiveShards = waitForActiveShards;
    }

    public String getRefresh() {
        return refresh;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    public List<JsonWapper> getDocuments() {
        return documents;
    }

    public void setDocuments(List<JsonWapper> documents) {
        this.documents = documents;
    }

    public RestFulResult bulk(JestClient jestClient) throws IOException {
        String requestContent = build();
        String url = "/_bulk";
        // Tracks whether the query string has begun, so the first parameter gets '?' and later
        // ones '&'. With both set, the URL becomes /_bulk?wait_for_active_shards=X&refresh=Y.
        boolean isAddParam = false;
        if(this.waitForActiveShards.length() > 0)
        {
            url += (isAddParam == false ? "?" : "&") + "wait_for_active_shards=" + getWaitForActiveShards();
            isAddParam = true;
        }
        if(this.refresh != null && this.refresh.length() > 0)
        {
            url += (isAddParam == false ? "?" : "&") + "refresh=" + getRefresh();
            isAddParam = true;
        }
        RestFulAction action = new RestFulAction.Builder(requestContent).setUrl(url).setPostMethod().build();
        return jestClient.execute(action);
    }

    private String build() throws IOException {

        // A null or empty document list gives a null body rather than an empty string.
        if(documents == null || documents.size() < 1) return null;
        StringBuilder sbBulkActions=new StringBuilder();
        for(Object obj : documents){
            JsonWapper jw=new JsonWapper(obj);
            sbBulkActions.append(jw.asDic("innerMap").toString(false));
            // The bulk format puts each entry on its own line, including a newline after the last
            // one.
            sbBulkActions.append('\n');
        }
        return sbBulkActions.toString();
    }



}
