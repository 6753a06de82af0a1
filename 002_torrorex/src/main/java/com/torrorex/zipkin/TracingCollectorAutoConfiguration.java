/*
 * Registers a TracingCollectorFactory bean set up from the application name and server port
 * properties.
 */
package com.torrorex.zipkin;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TracingCollectorAutoConfiguration {

    /**
     * Falls back to "trace" when spring.application.name is not set.
     */
    @Value("${spring.application.name:trace}")
    private String applicationName;

    /**
     * Port defaults to 0 when server.port is absent.
     */
    @Value("${server.port:0}")
    private Integer serverPort;

    @Bean
    public TracingCollectorFactory tracingCollectorFactory() {
        TracingCollectorFactory tracingCollectorFactory = new TracingCollectorFactory();
        tracingCollectorFactory.setApplicationName(applicationName);
        tracingCollectorFactory.setServerPort(serverPort);
        return tracingCollectorFactory;
    }

}
