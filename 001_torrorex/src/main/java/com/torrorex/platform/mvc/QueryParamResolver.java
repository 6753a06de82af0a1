/*
 * Resolves handler parameters annotated with Pd from a single request parameter, converting the
 * string to the parameter's declared type with Spring's data binder. A missing parameter either
 * fails or takes the annotation's defaultValue, which then goes through the same conversion.
 */
package com.torrorex.platform.mvc;

import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.annotation.MethodArgumentConversionNotSupportedException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 转换QueryParam,主要是将字符串形式的QueryParam转化为和方法中的qp参数一致的数据类型
 *
 */
public class QueryParamResolver implements HandlerMethodArgumentResolver {

    public QueryParamResolver() {
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.getParameterAnnotation(Pd.class) != null;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        Pd attr = parameter.getParameterAnnotation(Pd.class);
        // Only the first value of a repeated parameter is read.
        Object arg = webRequest.getParameter(attr.name());
        if (null == arg) {
            if (attr.required()) {
                throw new IllegalStateException("Missing parameter '" + attr.name() + "'");
            }
            arg = attr.defaultValue();
        }
        // A binder with no target object is used just for type conversion, so registered
        // converters and editors apply. For ?age=12 and an int parameter the result is 12.
        WebDataBinder binder = binderFactory.createBinder(webRequest, null, attr.name());
        try {
            return binder.convertIfNecessary(arg, parameter.getParameterType(), parameter);
        } catch (ConversionNotSupportedException ex) {
            // Conversion failures are rethrown as Spring's method-argument exceptions carrying the
            // parameter name and method parameter, so the error reports which argument failed.
            throw new MethodArgumentConversionNotSupportedException(arg, ex.getRequiredType(),
                    attr.name(), parameter, ex.getCause());
        } catch (TypeMismatchException ex) {
            throw new MethodArgumentTypeMismatchException(arg, ex.getRequiredType(),
                    attr.name(), parameter, ex.getCause());
        }

    }

}
