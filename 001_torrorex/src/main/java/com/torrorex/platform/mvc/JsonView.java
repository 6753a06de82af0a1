/*
 * Renders one held object as the JSON body of a response and ignores the Spring model map. The
 * object is serialized with YvanUtil.toJson and written as UTF-8 with an application/json content
 * type. It is gzip-compressed when ResponseUtils reports that the request supports it.
 */
package com.torrorex.platform.mvc;

import com.torrorex.JsonWapper;
import com.torrorex.YvanUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.view.AbstractView;

/**
 * json视图,Pojo 或 JsonWapper对象
 *
 */
public class JsonView extends AbstractView {

    private static final Logger log = LoggerFactory.getLogger(JsonView.class);

    protected Object object;

    /**
     * Keeps the wrapper's inner map rather than the wrapper itself, so the JSON holds the map's
     * entries.
     */
    public JsonView(JsonWapper jw) {
        this.object = jw.getInnerMap();
    }

    public JsonView(Object object) {
        this.object = object;
    }

    @Override
    protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String jsonString = null;
        // A null object still yields a valid, empty JSON object.
        if (object == null) {
            jsonString = "{}";
        } else {
            jsonString = YvanUtil.toJson(object);
        }

        boolean useGzip = ResponseUtils.isSupportGzip(request);
        try {
            // 可使用gzip压缩
            ResponseUtils.writeJSONToResponse(response, "utf-8", jsonString, useGzip, false, MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8");
        } catch (final IOException e) {
            try {
                log.error("error", e);
                // A write failure is logged and turned into status 500; it is rethrown unchecked
                // only if sending that status also fails.
                response.sendError(500);
            } catch (final IOException e1) {
                throw new RuntimeException("system error.", e1);
            }
        }
    }
}
