package com.torrorex.es.config;

import com.torrorex.es.meter.interceptor.EsWallInterceptor;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Binds EsConfig and starts the statement wall with its "es.wall" settings.
 */
@Configuration
@EnableConfigurationProperties(EsConfig.class)
public class EsWallAutoConfiguration {

    public EsWallAutoConfiguration(EsConfig esConfig) {
        EsWallInterceptor.getInstance().initWithConfig(esConfig.getWall());
    }
}
