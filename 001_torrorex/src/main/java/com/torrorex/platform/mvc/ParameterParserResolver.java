/*
 * Lets a handler method take a ParserRequestMap parameter, building a new one from the request's
 * parameter map for each parameter it resolves.
 */
package com.torrorex.platform.mvc;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Gives a ParserRequestMap of the request parameters.
 */
public class ParameterParserResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Compares the declared type with ==, so a subclass or supertype parameter is not resolved
        // here.
        return parameter.getParameterType() == ParserRequestMap.class;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        // The servlet parameter map holds every value of each name as a String array.
        return new ParserRequestMap(webRequest.getParameterMap());
    }
}
