/*
 * Resolves handler parameters marked JsonBody from the request body. The body is read through the
 * servlet request's reader, parsed once per request into a Jackson tree and cached as a request
 * attribute. It is then narrowed to one top-level field when the annotation names one, and
 * converted to the parameter's full generic type. A blank body counts as JSON null, so it
 * satisfies no required parameter.
 */
package com.torrorex.platform.mvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.torrorex.YvanUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Binds the JSON request body, or with JsonBody.value() one top-level field of it, to a parameter
 * annotated with JsonBody.
 */
public class JsonBodyResolver implements HandlerMethodArgumentResolver {

    /**
     * Prefixed with the class name so the cached tree does not clash with other request
     * attributes.
     */
    private static final String BODY_ATTRIBUTE = JsonBodyResolver.class.getName() + ".body";

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(JsonBody.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        JsonBody attr = parameter.getParameterAnnotation(JsonBody.class);
        // The body can be read once, so it is kept for the other JsonBody parameters of the call.
        JsonNode node = (JsonNode) webRequest.getAttribute(BODY_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        if (node == null) {
            String body = CharStreams.toString(webRequest.getNativeRequest(HttpServletRequest.class).getReader());
            // A blank body is stored as NullNode rather than parsed. Because NullNode is not null,
            // the check above still skips re-reading for later parameters.
            node = Strings.isNullOrEmpty(body.trim()) ? NullNode.getInstance() : YvanUtil.objectMapper.readTree(body);
            webRequest.setAttribute(BODY_ATTRIBUTE, node, RequestAttributes.SCOPE_REQUEST);
        }
        if (!attr.value().isEmpty()) {
            // get returns null both for a missing field and for a body that is not an object, such
            // as NullNode or an array.
            node = node.get(attr.value());
        }
        // A missing field and an explicit JSON null count the same: with JsonBody("a"), the body
        // {"a":null} is treated as absent.
        if (node == null || node.isNull()) {
            if (attr.required()) {
                // For a whole-body parameter value() is empty, so the message reads "Missing body
                // ''".
                throw new IllegalStateException("Missing body '" + attr.value() + "'");
            }
            return null;
        }
        // Building the type from the generic signature keeps element types, so List<Item> gets
        // Item objects rather than maps.
        return YvanUtil.objectMapper.convertValue(node,
                YvanUtil.objectMapper.constructType(parameter.getGenericParameterType()));
    }
}
