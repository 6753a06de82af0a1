package com.torrorex.es;

import com.google.gson.Gson;

import io.searchbox.client.JestResult;

/**
 * The answer to a RestFulAction.
 */
public class RestFulResult extends JestResult {

    public RestFulResult(Gson gson) {
        super(gson);
    }
}
