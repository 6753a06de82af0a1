/*
 * Defines a principal as anything exposing a serializable identity, hidden from Jackson.
 */
package com.torrorex.security;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public interface Principal {
    @JsonIgnore
    public Serializable getIdentity();//用于标识一个身份的ID值
}
