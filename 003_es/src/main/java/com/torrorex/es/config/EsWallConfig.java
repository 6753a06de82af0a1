/*
 * Holds the wall settings: a maximum sampling entry count that defaults to 4096, and a rate
 * limiter map from integer keys to sets of strings that starts empty; Jackson maps them to
 * max-cache-count and rate-limiter.
 */
package com.torrorex.es.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@JsonRootName("wall")
public class EsWallConfig {

    /**
     * 采样入口最大数量
     */
    @JsonProperty("max-cache-count")
    private int maxCacheCount = 4096;

    /**
     * 限流配置
     */
    @JsonProperty("rate-limiter")
    private Map<Integer, Set<String>> rateLimiter = new HashMap<>();

    public int getMaxCacheCount() {
        return maxCacheCount;
    }

    public void setMaxCacheCount(int maxCacheCount) {
        this.maxCacheCount = maxCacheCount;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it show up in this config.
     */
    public Map<Integer, Set<String>> getRateLimiter() {
        return rateLimiter;
    }

    public void setRateLimiter(Map<Integer, Set<String>> rateLimiter) {
        this.rateLimiter = rateLimiter;
    }
}
