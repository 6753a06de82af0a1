/*
 * Creates one Dropwizard MetricRegistry and exposes named counters, meters, a histogram and timers
 * from it as Spring beans. It then registers a servlet filter that records request metrics on
 * every URL. Before handing the request on, the filter marks the request meter, raises the total
 * and in-flight counters and starts the execute timer. Afterward it always lowers the in-flight
 * counter and stops the timer. Each HTTP response also carries a header holding the JVM runtime
 * name.
 */
package com.torrorex.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricAutoConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricAutoConfiguration.class);
    /**
     * Runtime MXBean name of this JVM, read once at class load and sent in every HTTP response
     * header so a caller can tell which process answered.
     */
    private static final String PID = ManagementFactory.getRuntimeMXBean().getName();

    @Bean
    public MetricRegistry metrics() {
        // Single registry shared by every metric bean below; each bean method receives it by
        // injection.
        return new MetricRegistry();
    }

    @Bean(name = "metricsConcurrency")
    public Counter metricsConcurrency(MetricRegistry metrics) {
        // counter(name) returns the registry's existing counter under that name or registers a new
        // one, so each name maps to one metric instance.
        return metrics.counter("concurrency");
    }

    @Bean(name = "metricsRequest")
    public Meter metricsRequest(MetricRegistry metrics) {
        return metrics.meter("request");
    }

    @Bean(name = "metricsResponseSizes")
    public Histogram metricsResponseSizes(MetricRegistry metrics) {
        return metrics.histogram("response-sizes");
    }

    @Bean(name = "metricsRequestCount")
    public Counter metricsRequestCount(MetricRegistry metrics) {
        return metrics.counter("requestCount");
    }

    @Bean(name = "jdbc")
    public Meter jdbc(MetricRegistry metrics) {
        return metrics.meter("jdbc");
    }

    @Bean(name = "jdbcConcurrency")
    public Counter jdbcConcurrency(MetricRegistry metrics) {
        return metrics.counter("jdbcConcurrency");
    }


    @Bean(name = "jdbcCount")
    public Counter jdbcCount(MetricRegistry metrics) {
        return metrics.counter("jdbcCount");
    }

    @Bean(name = "jdbcExecuteTime")
    public Timer jdbcExecuteTime(MetricRegistry metrics) {
        return metrics.timer("jdbcExecuteTime");
    }

    @Bean(name = "metricsExecuteTime")
    public Timer metricsExecuteTime(MetricRegistry metrics) {
        return metrics.timer("executeTime");
    }

    /**
     * Several beans share the types Counter, Meter and Timer, so each parameter needs its
     * Qualifier name; without it Spring finds more than one candidate and cannot inject.
     */
    @Bean
    public FilterRegistrationBean filterRegistrationBean(@Qualifier("metricsRequest") final Meter metricsRequest,
                                                         @Qualifier("metricsRequestCount") final Counter metricsRequestCount,
                                                         @Qualifier("metricsExecuteTime") final Timer metricsExecuteTime,
                                                         @Qualifier("metricsConcurrency") final Counter metricsConcurrency) {
        Filter filter = new Filter() {
            @Override
            public void init(FilterConfig filterConfig) throws ServletException {
                LOGGER.info("metrics inited");
            }

            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
                    HttpServletResponse httpResponse = (HttpServletResponse) response;
                    HttpServletRequest httpRequest = (HttpServletRequest) request;
                    metricsRequest.mark();
                    metricsRequestCount.inc();
                    // The concurrency counter goes up here and down in the finally block, so its
                    // value is the number of requests currently inside the chain.
                    metricsConcurrency.inc();
                    Timer.Context time = metricsExecuteTime.time();
                    try {
                        // The header is set before the chain runs, while the response is not yet
                        // committed and headers can still be added.
                        httpResponse.setHeader("YVAN-HOST", MetricAutoConfiguration.PID);
                        chain.doFilter(httpRequest, httpResponse);
                    } finally {
                        metricsConcurrency.dec();
                        time.stop();
                    }
                } else {
                    // Non-HTTP requests pass through without being counted or timed.
                    chain.doFilter(request, response);
                }

            }

            @Override
            public void destroy() {
            }
        };
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean(filter);
        filterRegistrationBean.addUrlPatterns("/*");
        return filterRegistrationBean;
    }

}
