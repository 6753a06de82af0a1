/*
 * Extends RabbitTemplate so that every message it sends carries a "version" header taken from its
 * own field. Each send override builds fresh MessageProperties with that header, converts the
 * payload with the configured converter and passes the finished Message to the parent send.
 * convertAndSendWithCreate first declares a direct exchange, a queue and a binding, then sends.
 * extUserData is a separate per-template map that plays no part in sending.
 */
package com.torrorex.eventsourcing;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class EventTemplate extends RabbitTemplate {

    private String version;

    private Map<String , Object > extUserData = Maps.newHashMap();

    public EventTemplate(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Object getExtUserData(String key) {
        return extUserData.get(key);
    }

    public void setExtUserData(String key , Object data) {
        this.extUserData.put(key , data);
    }

    public void clearExtUserData(String key) {
        this.extUserData.remove(key);
    }

    public void clearAllExtUserData(){
        this.extUserData.clear();
    }

    @Override
    public void convertAndSend(Object object) throws AmqpException {
        MessageProperties messageProperties = new MessageProperties();
        // With no setVersion call, the header value is null.
        messageProperties.setHeader("version" , this.version);
        // The converter must be set first; EventTemplateBuilder installs the Jackson converter.
        Message message = getMessageConverter().toMessage(object ,messageProperties);
        // Because a Message is passed, the parent sends it unconverted to the template's default
        // exchange and routing key.
        super.convertAndSend(message);
    }

    @Override
    public void convertAndSend(String routingKey , Object object) throws AmqpException {
        MessageProperties messageProperties = new MessageProperties();
        messageProperties.setHeader("version" , this.version);
        Message message = getMessageConverter().toMessage(object ,messageProperties);
        super.convertAndSend(routingKey ,message);
    }

    public void convertAndSendWithCreate(String queueName ,String routingKey, Object object) throws AmqpException {
        // Declares against the template's default exchange, the same one the following send uses.
        createQueueAndBind(getExchange() ,queueName ,routingKey);

        MessageProperties messageProperties = new MessageProperties();
        messageProperties.setHeader("version" , this.version);
        Message message = getMessageConverter().toMessage(object ,messageProperties);
        super.convertAndSend(routingKey ,message);
    }

    private void createQueueAndBind(String exchange ,String queueName ,String routingKey){
        // A new RabbitAdmin is built on each call, so declarations repeat on every send.
        RabbitAdmin rabbitAdmin = new RabbitAdmin(getConnectionFactory());
        rabbitAdmin.declareExchange(new DirectExchange(exchange));
        // Queue(name) declares a durable, non-exclusive, non-auto-delete queue; redeclaring with
        // different arguments makes the broker refuse it.
        rabbitAdmin.declareQueue(new Queue(queueName));
        // A direct binding delivers messages whose routing key exactly equals routingKey to this
        // queue.
        rabbitAdmin.declareBinding(new Binding(queueName,
                Binding.DestinationType.QUEUE,
                exchange,
                routingKey,
                null));
    }
}
