/*
 * Wires the capture feature, but only when yvan.capture.enable is "true". One
 * CaptureWebSocketHandler is shared by the servlet filter that records traffic and by the
 * WebSocket endpoint that streams it to listeners. The filter is registered for the configured URL
 * pattern. A ten-thread scheduler is supplied for the WebSocket infrastructure.
 */
package com.torrorex.platform.capture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;

@Configuration
@EnableConfigurationProperties(CaptureProperties.class)
@ConditionalOnClass(CaptureProperties.class)
@ConditionalOnProperty(name = CaptureProperties.PREFIX + ".enable", havingValue = "true")
@EnableWebSocket
public class CaptureAutoConfiguration {

    @Autowired
    private CaptureProperties captureProperties;

    @Bean
    public CaptureWebSocketHandler handler() {
        return new CaptureWebSocketHandler();
    }

    @Bean
    public CaptureFilter captureFilter() {
        // Calling handler() here goes through the configuration proxy. The filter and the
        // WebSocket configuration therefore get the same handler bean and see the same listener
        // count.
        return new CaptureFilter(captureProperties, handler());
    }

    @Bean
    public TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduling = new ThreadPoolTaskScheduler();
        scheduling.setPoolSize(10);
        scheduling.initialize();
        return scheduling;
    }

    @Bean
    public FilterRegistrationBean<CaptureFilter> captureFilterRegistration() {
        FilterRegistrationBean<CaptureFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(captureFilter());
        registration.addUrlPatterns(captureProperties.getFilterPattern());
        registration.setName("CaptureFilter");
        // A low order value places this filter early in the chain, so it wraps most other filters
        // and sees their output.
        registration.setOrder(1);
        return registration;
    }

    @Bean
    public CaptureWebSocketConfiguration webSocketConfiguration() {
        return new CaptureWebSocketConfiguration(handler(), captureProperties);
    }
}
