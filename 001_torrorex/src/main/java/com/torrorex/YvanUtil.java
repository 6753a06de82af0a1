/*
 * Holds two shared Jackson mappers, one for JSON and one for YAML, both set to skip unknown
 * properties. It builds configuration from YAML: readYamlNode loads each location that exists
 * through Spring's resource loader and deep-merges the object roots with merge. loadYamlResource
 * and readYamlInner each feed it a single location, and loadYamlResource wraps the result in a
 * JsonWapper. The other helpers serialize to JSON, make UUIDs without dashes, tell host names from
 * IP literals, read a cookie of the request bound to the current thread, and find the local
 * address.
 */
package com.torrorex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.net.InetAddresses;
import com.torrorex.platform.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.WebUtils;

/**
 * Shared JSON and YAML mappers and small helpers used across the platform.
 */
public class YvanUtil {

    /**
     * Shared by JsonWapper, JsonBodyResolver and the tests. A JSON property with no matching field
     * is skipped instead of failing the read.
     */
    public static ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper objectYamlMapper = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // The checked processing exception is rethrown as an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A random UUID as 32 hex digits, without dashes.
     */
    public static String createUUID() {
        // The standard form has 36 characters including four dashes, so removing them leaves 32.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The YAML at a classpath:, file: or URL location; empty when it is absent.
     */
    public static JsonWapper loadYamlResource(String location) {
        return node2Wapper(readYamlNode(Collections.singletonList(location)));
    }

    /**
     * The YAML files read in order, each merged over the ones before; absent ones are skipped.
     */
    public static JsonNode readYamlNode(List<String> locations) {
        // Starts from an empty object, so when no location exists the result is {} rather than
        // null.
        JsonNode result = objectYamlMapper.createObjectNode();
        for (String location : locations) {
            Resource resource = new DefaultResourceLoader().getResource(location);
            // A missing resource is skipped silently. A read failure on an existing one is thrown
            // as UncheckedIOException carrying the location.
            if (!resource.exists()) {
                continue;
            }
            try (InputStream is = resource.getInputStream()) {
                JsonNode node = objectYamlMapper.readTree(is);
                // A document whose root is not an object, such as an empty file or a top-level
                // list, adds nothing to the merge.
                if (node != null && node.isObject()) {
                    result = merge(result, node);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(location, e);
            }
        }
        return result;
    }

    /**
     * A deep merge of two trees, in which the values of over win.
     */
    public static JsonNode merge(JsonNode base, JsonNode over) {
        // When either side is not an object, over replaces base whole, and lists are not merged.
        // Example: base {a:{x:1,y:2}} and over {a:{y:3},b:4} give {a:{x:1,y:3},b:4}.
        if (base == null || !base.isObject() || over == null || !over.isObject()) {
            // A key that is absent from base arrives here as null, so the value from over is taken
            // as is.
            return over == null ? base : over;
        }
        // Copies base deeply so that merging never alters the caller's tree.
        ObjectNode result = base.deepCopy();
        for (Iterator<Map.Entry<String, JsonNode>> it = over.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            // Recurses per key, so nested objects merge field by field while scalars from over
            // overwrite.
            result.set(field.getKey(), merge(result.get(field.getKey()), field.getValue()));
        }
        return result;
    }

    public static JsonWapper node2Wapper(JsonNode node) {
        return node == null ? new JsonWapper() : new JsonWapper(node);
    }

    public static JsonNode readYamlInner(SettingProperties settingProperties) {
        // Reads only the single location configured as url, with the same skip-if-absent rule.
        return readYamlNode(Collections.singletonList(settingProperties.getUrl()));
    }

    /**
     * True for a host name, false for an IP address or a blank host.
     */
    public static boolean isDomain(String host) {
        return StringUtils.isNotBlank(host) && !InetAddresses.isInetAddress(host);
    }

    /**
     * The value of a cookie of the current request, null when absent.
     */
    public static String getCookieValue(String name) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Off a request thread, for example in a background task, no servlet attributes are bound
        // and the result is null.
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        Cookie cookie = WebUtils.getCookie(((ServletRequestAttributes) attributes).getRequest(), name);
        return cookie == null ? null : cookie.getValue();
    }

    public static String getHostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // When the local host name cannot be resolved, the loopback address is returned
            // instead of failing.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
