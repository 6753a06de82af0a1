package com.torrorex.platform.mvc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

@Configuration
public class MvcAutoConfigration extends WebMvcConfigurerAdapter {

    /**
     * Spring places custom resolvers after its built-in ones, and within this list the first
     * resolver that supports a parameter wins. Reordering changes which resolver handles a
     * parameter. ParameterParserResolver and JsonBodyResolver are then moved ahead of Spring's
     * resolvers by parameterParserResolverFirst, since Spring's MapMethodProcessor would claim the
     * ParserRequestMap, a HashMap, and a Map annotated with JsonBody first.
     */
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        argumentResolvers.add(new QueryParamResolver());

        argumentResolvers.add(new JsonBodyResolver());

        argumentResolvers.add(new PageDbResolver());

        argumentResolvers.add(new JsonWapperResolver());

        argumentResolvers.add(new ParameterParserResolver());
    }

    @Bean
    public static BeanPostProcessor parameterParserResolverFirst() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof RequestMappingHandlerAdapter) {
                    RequestMappingHandlerAdapter adapter = (RequestMappingHandlerAdapter) bean;
                    List<HandlerMethodArgumentResolver> resolvers = new ArrayList<>(adapter.getArgumentResolvers());
                    resolvers.sort(Comparator.comparing(resolver -> !(resolver instanceof ParameterParserResolver || resolver instanceof JsonBodyResolver)));
                    adapter.setArgumentResolvers(resolvers);
                }
                return bean;
            }
        };
    }
}
