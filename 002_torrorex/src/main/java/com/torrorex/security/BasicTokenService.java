package com.torrorex.security;

/**
 * Token 服务
 */
public abstract class BasicTokenService<T extends Principal> {
    /**
     * 获取授权信息
     */
    public abstract T current();

    /**
     * 登出
     */
    public abstract void logout();
}
