package com.torrorex.platform.mvc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.validation.annotation.Validated;

/**
 * json 参数统一封装, controller接收参数代码:
 *
 * <pre>{@code
 * @PostMapping("/save")
 * public Model<User> save(@JsonBody User user) {
 *     return null;
 * }
 * }</pre>
 */
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Validated
public @interface JsonBody {

    /**
     * 是否必须
     */
    boolean required() default true;

    // Defaults to an empty string. The annotation itself gives it no meaning; any use comes from
    // whatever reads the annotation.
    String value() default "";
}
