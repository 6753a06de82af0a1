/*
 * Builds EventContainerFactoryBean instances from an EventConfig, either as a configured object or
 * as a Spring bean definition carrying the same five properties: connection factory, Jackson JSON
 * converter, exchange, error exchange and version. Both paths get their CachingConnectionFactory
 * from a static cache keyed by the config's RabbitMqProperties, so configs mapping to the same key
 * share one factory and its connections.
 */
package com.torrorex.eventsourcing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;

public class EventContainerFactoryBeanBuilder {

    /**
     * Lives as long as the class is loaded and has no removal path, so each cached factory is kept
     * for that whole time.
     */
    private static Map<RabbitMqProperties,CachingConnectionFactory> connectionFactoryMap = new ConcurrentHashMap();

    public static EventContainerFactoryBean build(EventConfig eventConfig){
        CachingConnectionFactory connectionFactory = createConnectionFactory(eventConfig);
        EventContainerFactoryBean factory = new EventContainerFactoryBean();
        factory.setConnectionFactory(connectionFactory);
        factory.setMessageConverter(new Jackson2JsonMessageConverter());
        factory.setExchange(eventConfig.getExchangeName());
        factory.setErrorExchange(eventConfig.getErrorExchangeName());
        factory.setVersion(eventConfig.getVersion());
        return factory;
    }

    /**
     * The property names bind to the same setters that build() calls, so the two paths must stay
     * in step.
     */
    public static BeanDefinitionBuilder buildBeanDefBuilder(EventConfig eventConfig){
        CachingConnectionFactory connectionFactory = createConnectionFactory(eventConfig);
        BeanDefinitionBuilder beanDefinitionBuilder =
                BeanDefinitionBuilder.genericBeanDefinition(EventContainerFactoryBean.class);
        // The factory instance itself goes into the definition, so every bean created from it
        // shares that cached factory.
        beanDefinitionBuilder.addPropertyValue("connectionFactory",connectionFactory);
        beanDefinitionBuilder.addPropertyValue("messageConverter",new Jackson2JsonMessageConverter());
        beanDefinitionBuilder.addPropertyValue("exchange",eventConfig.getExchangeName());
        beanDefinitionBuilder.addPropertyValue("errorExchange",eventConfig.getErrorExchangeName());
        beanDefinitionBuilder.addPropertyValue("version",eventConfig.getVersion());
        return beanDefinitionBuilder;
    }

    private static CachingConnectionFactory createConnectionFactory(EventConfig eventConfig) {
        // The lock makes check-then-create atomic; without it, two threads could both miss and
        // build separate factories for one key.
        synchronized (connectionFactoryMap){
            // A null getRabbitmq() throws NullPointerException here, because ConcurrentHashMap
            // rejects null keys.
            if (connectionFactoryMap.containsKey(eventConfig.getRabbitmq())){
                return connectionFactoryMap.get(eventConfig.getRabbitmq());
            }

            CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
            connectionFactory.setHost(eventConfig.getRabbitmq().getHost());
            connectionFactory.setPort(eventConfig.getRabbitmq().getPort());
            connectionFactory.setUsername(eventConfig.getRabbitmq().getUsername());
            connectionFactory.setPassword(eventConfig.getRabbitmq().getPassword());
            connectionFactory.setVirtualHost(eventConfig.getRabbitmq().getVhost());
            connectionFactoryMap.putIfAbsent(eventConfig.getRabbitmq(),connectionFactory);
            return connectionFactory;
        }
    }
}
