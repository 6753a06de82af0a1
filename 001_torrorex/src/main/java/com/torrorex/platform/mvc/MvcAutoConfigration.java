package com.torrorex.platform.mvc;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class MvcAutoConfigration extends WebMvcConfigurerAdapter {

    /**
     * Spring places custom resolvers after its built-in ones, and within this list the first
     * resolver that supports a parameter wins. Reordering changes which resolver handles a
     * parameter.
     */
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        argumentResolvers.add(new QueryParamResolver());

        argumentResolvers.add(new JsonBodyResolver());

        argumentResolvers.add(new PageDbResolver());

        argumentResolvers.add(new JsonWapperResolver());

        argumentResolvers.add(new ParameterParserResolver());
    }
}
