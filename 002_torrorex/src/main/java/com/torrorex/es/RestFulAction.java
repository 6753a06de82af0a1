/*
 * Builds a Jest action that sends a given body, unchanged, to a given URL with GET or POST, and
 * wraps the answer in a RestFulResult. The Builder collects the body, URL and method, and build()
 * passes itself to the constructor, which copies them onto the action.
 */
package com.torrorex.es;

import com.google.gson.Gson;

import io.searchbox.action.AbstractAction;

/**
 * A raw request: its body is sent as it is to the given URL of the client's server.
 */
public class RestFulAction extends AbstractAction<RestFulResult> {

    private final String restMethodName;

    protected RestFulAction(Builder builder) {
        super(builder);
        // The body becomes the inherited payload, which the action hands to the client as its
        // request data.
        this.payload = builder.body;
        this.restMethodName = builder.restMethodName;
        setURI(builder.url);
    }

    @Override
    public String getRestMethodName() {
        return restMethodName;
    }

    @Override
    public RestFulResult createNewElasticSearchResult(String responseBody, int statusCode, String reasonPhrase, Gson gson) {
        // Passes a fresh RestFulResult to the inherited helper, so the status, reason and body
        // fill that subtype.
        return createNewElasticSearchResult(new RestFulResult(gson), responseBody, statusCode, reasonPhrase, gson);
    }

    public static class Builder extends AbstractAction.Builder<RestFulAction, Builder> {

        private final String body;
        private String url = "";
        /**
         * Stays GET unless setPostMethod() is called; no other method can be chosen.
         */
        private String restMethodName = "GET";

        public Builder(String body) {
            this.body = body;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setPostMethod() {
            this.restMethodName = "POST";
            return this;
        }

        @Override
        public RestFulAction build() {
            return new RestFulAction(this);
        }
    }
}
