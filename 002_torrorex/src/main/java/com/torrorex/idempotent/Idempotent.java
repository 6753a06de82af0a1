/*
 * Retained at runtime so the aspect's @annotation(idempotent) advice can bind it; that advice
 * replaces the -1 expireSeconds default with its own.
 */
package com.torrorex.idempotent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Idempotent {

    /**
     * 重复提交跳转URL,若留空则返回重复提交错误
     */
    String redirect() default "";

    /**
     * 调用成功后，是否删除缓存的Key
     */
    boolean completeClean() default true;

    /**
     * 缓存过期时间默认600秒
     */
    long expireSeconds() default -1;
}
