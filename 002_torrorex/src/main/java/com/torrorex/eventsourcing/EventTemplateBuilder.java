/*
 * Creates an EventTemplate on its own new CachingConnectionFactory built from the config's
 * rabbitmq host, port, credentials and vhost, with JSON conversion and the config version as
 * header value.
 */
package com.torrorex.eventsourcing;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

public class EventTemplateBuilder {

    public static EventTemplate build(EventConfig eventConfig){
        // Not cached, unlike the container builder: each call opens separate connections.
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        connectionFactory.setHost(eventConfig.getRabbitmq().getHost());
        connectionFactory.setPort(eventConfig.getRabbitmq().getPort());
        connectionFactory.setUsername(eventConfig.getRabbitmq().getUsername());
        connectionFactory.setPassword(eventConfig.getRabbitmq().getPassword());
        connectionFactory.setVirtualHost(eventConfig.getRabbitmq().getVhost());
        EventTemplate eventTemplate = new EventTemplate(connectionFactory);
        // The containers of EventContainerFactoryBeanBuilder read messages with the same converter.
        eventTemplate.setMessageConverter(new Jackson2JsonMessageConverter());
        eventTemplate.setVersion(eventConfig.getVersion());
        return eventTemplate;
    }
}
