/*
 * Wraps a string-keyed map that starts empty, is parsed from a stream, or is converted from any
 * object by the shared Jackson mapper. The map is read and written by key paths. Reads go through
 * parentOf, which walks every key but the last down nested maps and gives null as soon as a step
 * is not a map. So contains, asStr and asDic answer false, null or an empty wrapper for a broken
 * path instead of throwing. set, by contrast, creates the missing intermediate maps.
 */
package com.torrorex;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object held in a LinkedHashMap. Each key is one literal map key; several keys walk down
 * nested maps. Jackson writes it as {"innerMap":{...}}.
 */
public class JsonWapper {

    private final Map<String, Object> innerMap;

    public JsonWapper() {
        this.innerMap = new LinkedHashMap<>();
    }

    public JsonWapper(InputStream is) throws IOException {
        // The stream has to hold a JSON object, because Jackson maps it straight into a
        // LinkedHashMap.
        this.innerMap = YvanUtil.objectMapper.readValue(is, LinkedHashMap.class);
    }

    public JsonWapper(Object object) {
        this.innerMap = YvanUtil.objectMapper.convertValue(object, LinkedHashMap.class);
    }

    public Map<String, Object> getInnerMap() {
        return innerMap;
    }

    /**
     * The last argument is the value, the ones before it the keys: set("request", "method", v)
     * puts v into the nested map "request", creating it.
     */
    public JsonWapper set(Object... keysAndValue) {
        Map<String, Object> map = innerMap;
        // Stops two short of the end, so set("request", "method", v) descends only into "request"
        // and then puts "method" there. With just two arguments it writes into the top map. Fewer
        // than two arguments index below zero, and an existing non-map value at an intermediate
        // key fails the cast.
        for (int i = 0; i < keysAndValue.length - 2; i++) {
            map = (Map<String, Object>) map.computeIfAbsent((String) keysAndValue[i], k -> new LinkedHashMap<>());
        }
        map.put((String) keysAndValue[keysAndValue.length - 2], keysAndValue[keysAndValue.length - 1]);
        return this;
    }

    public boolean contains(String... keys) {
        Map<String, Object> parent = parentOf(keys);
        // True even when the key is present with a null value, which find would report the same as
        // a missing key.
        return parent != null && parent.containsKey(keys[keys.length - 1]);
    }

    public String asStr(String... keys) {
        return Conv.asString(find(keys));
    }

    public <T> T asObject(Class<T> clazz, String... keys) {
        return YvanUtil.objectMapper.convertValue(find(keys), clazz);
    }

    public JsonWapper asDic(String... keys) {
        Object value = find(keys);
        // A missing path yields a new empty wrapper instead of null, so callers can chain further
        // reads.
        return value == null ? new JsonWapper() : new JsonWapper(value);
    }

    public String toString(boolean pretty) {
        if (!pretty) {
            return YvanUtil.toJson(innerMap);
        }
        try {
            return YvanUtil.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(innerMap);
        } catch (IOException e) {
            // The checked processing exception is rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private Object find(String... keys) {
        Map<String, Object> parent = parentOf(keys);
        return parent == null ? null : parent.get(keys[keys.length - 1]);
    }

    private Map<String, Object> parentOf(String... keys) {
        Map<String, Object> map = innerMap;
        // Walks all keys except the last: for ("a", "b") it returns the map under "a", and the
        // caller then reads "b" from it. A single key returns innerMap itself. Callers must pass
        // at least one key, because find and contains index the last key.
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = map.get(keys[i]);
            // instanceof is also false for null, so a missing intermediate key ends the walk with
            // null rather than a NullPointerException.
            if (!(child instanceof Map)) {
                return null;
            }
            map = (Map<String, Object>) child;
        }
        return map;
    }
}
