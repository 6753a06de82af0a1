/*
 * Builds the PageDb argument for handler parameters of exactly that type from the page and size
 * request parameters.
 */
package com.torrorex.platform.mvc;

import com.torrorex.Conv;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 通过HandlerMethodArgumentResolver装配分页参数
 *
 */
public class PageDbResolver implements HandlerMethodArgumentResolver {

    public PageDbResolver() {

    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.getParameterType() == PageDb.class;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        Object arg = webRequest.getParameter("page");
        // Without a page parameter, paging is off and size is ignored.
        if (null == arg) {
            return new PageDb(false);
        }
        // 页码
        int page = Conv.asInteger(arg, 1);
        // 每页条数
        int limit = Conv.asInteger(webRequest.getParameter("size"), 10);
        // For page=3&size=20 this yields current 3 and size 20. With page present but size
        // missing, size falls to the fallback 10 passed to Conv.
        PageDb pageDb = new PageDb(page, limit);
        // The two-int constructor leaves enable false, so it must be set here.
        pageDb.setEnable(true);
        return pageDb;
    }
}
