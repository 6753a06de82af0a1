/*
 * Supplies controller parameters declared exactly as JsonWapper by building one from the raw
 * request body. Along with the value, it registers a binding result in the model under the
 * parameter's conventional name, the way Spring does for its own bound arguments.
 */
package com.torrorex.platform.mvc;

import com.torrorex.JsonWapper;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.Conventions;
import org.springframework.core.MethodParameter;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class JsonWapperResolver implements HandlerMethodArgumentResolver {

    public JsonWapperResolver() {
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Matches the exact type only, so subclasses of JsonWapper fall through to other
        // resolvers.
        return parameter.getParameterType() == JsonWapper.class;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
        InputStream is = request.getInputStream();
        try {
            JsonWapper arg = new JsonWapper(is);
            // For a parameter of type JsonWapper this name is jsonWapper, and the model key is
            // that name with BindingResult.MODEL_KEY_PREFIX before it.
            String name = Conventions.getVariableNameForParameter(parameter);
            WebDataBinder binder = binderFactory.createBinder(webRequest, arg, name);
            mavContainer.addAttribute(BindingResult.MODEL_KEY_PREFIX + name, binder.getBindingResult());
            return arg;
        } finally {
            // The body stream is closed even when building the JsonWapper throws.
            if (is != null) {
                is.close();
            }
        }
    }
}
