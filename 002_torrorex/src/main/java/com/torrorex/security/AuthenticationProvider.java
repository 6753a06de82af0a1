package com.torrorex.security;

import java.io.Serializable;

/**
 * 身份认证提供器
 */
public interface AuthenticationProvider {
    //通过身份ID获取Principal
    public Principal get(Serializable identity);

    //通过凭证验证者包含的凭证信息（TOKEN或者UserNamePassword等）,完成登陆认证
    public Principal authenticate(Verifier verifier) throws AuthenticationException;
}
