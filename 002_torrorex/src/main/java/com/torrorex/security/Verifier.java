package com.torrorex.security;

/**
 * 凭证验证器，携带用于认证的凭证信息（TOKEN或者UserNamePassword等）
 */
public interface Verifier {
}
