package com.torrorex.platform.mvc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查询参数, 由QueryParamResolver转换为参数的类型
 */
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Pd {

    /**
     * 参数名
     */
    String name();

    /**
     * 是否必须
     */
    boolean required() default true;

    /**
     * 缺少参数且不必须时使用的值
     */
    String defaultValue() default "";
}
