/*
 * Spring Boot binds properties under the "es" prefix into this class: cluster name, HTTP and
 * transport addresses, authentication credentials and a nested wall section, each exposed through
 * plain getters and setters.
 */
package com.torrorex.es.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "es")
public class EsConfig {

    private String clusterName;
    private String httpAddress;
    private String transportAddress;
    /**
     * 认证用户名
     */
    private String username;
    /**
     * 认证密码
     */
    private String password;

    /**
     * Binds es.wall.* keys into EsWallConfig; the field starts initialised, so getWall returns a
     * default instance when no wall keys are configured and setWall has not replaced it.
     */
    @NestedConfigurationProperty
    private EsWallConfig wall = new EsWallConfig();

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getHttpAddress() {
        return httpAddress;
    }

    public void setHttpAddress(String httpAddress) {
        this.httpAddress = httpAddress;
    }

    public String getTransportAddress() {
        return transportAddress;
    }

    public void setTransportAddress(String transportAddress) {
        this.transportAddress = transportAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public EsWallConfig getWall() {
        return wall;
    }

    public void setWall(EsWallConfig wall) {
        this.wall = wall;
    }
}
