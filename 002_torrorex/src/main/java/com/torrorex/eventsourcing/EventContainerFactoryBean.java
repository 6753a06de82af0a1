/*
 * Spring bean that consumes one RabbitMQ queue, passes each decoded message to an EventHandler,
 * and requeues failed work through a delayed retry loop. afterPropertiesSet declares the
 * exchanges, queues and bindings, then builds a manually acknowledged listener container with this
 * bean as the listener, and starts it when autoStart is set. onMessage turns the handler's answer
 * into an ack, a channel recover, or a republish to the error exchange carrying a retry_count
 * header and a TTL. Expired retries are dead-lettered back onto the main queue, so every property
 * must be set before afterPropertiesSet runs.
 */
package com.torrorex.eventsourcing;

import com.google.common.collect.Maps;
import com.rabbitmq.client.Channel;
import com.torrorex.Conv;
import com.torrorex.YvanUtil;
import com.torrorex.platform.StringUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.InitializingBean;

public class EventContainerFactoryBean<T> implements InitializingBean, ChannelAwareMessageListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(EventContainerFactoryBean.class);

    private static final String RETRY_ROUTING_KEY = "retry";
    private static final String RETRY_MESSAGE_PROP_KEY = "retry_count";
    private static final String VERSION_PROP_KEY = "version";

    /**
     * volatile makes values written by the setters during configuration visible to the consumer
     * threads that run onMessage.
     */
    private volatile MessageConverter messageConverter = new SimpleMessageConverter();
    private volatile boolean autoStart = true;

    private volatile String exchange;
    private volatile String errorExchange;
    private volatile String routingKey;
    private volatile String queue;
    private volatile int concurrentConsumers = 1;
    private volatile RetryStrategy retryStrategy = RetryStrategy.DEFAULT;
    /**
     * The empty default still counts as set: any message whose version header is non-empty then
     * mismatches and goes to retry without reaching the handler.
     */
    private volatile String version = "";

    private volatile ConnectionFactory connectionFactory;
    private volatile EventHandler<T> eventHandler;

    private volatile SimpleMessageListenerContainer listenerContainer;
    private volatile RabbitTemplate rabbitTemplate;
    private volatile String tag;


    protected EventContainerFactoryBean() {
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The topology must exist before the container subscribes to the queue, so init runs
        // first.
        init();

        LOGGER.info("retry queue:" + exchange + " inited.");

        listenerContainer = new SimpleMessageListenerContainer(connectionFactory);
        listenerContainer.setExposeListenerChannel(true);
        listenerContainer.setMessageConverter(messageConverter);
        listenerContainer.setQueueNames(queue);
        listenerContainer.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        listenerContainer.setMessageListener(this);
        // The container starts with one consumer and may grow up to concurrentConsumers.
        listenerContainer.setConcurrentConsumers(1);

        listenerContainer.setMaxConcurrentConsumers(concurrentConsumers);

        if (StringUtils.isNotBlank(tag)) {
            // When a tag is configured, every consumer uses that same fixed tag.
            listenerContainer.setConsumerTagStrategy(q -> tag);
        }

        // A caller-supplied template is kept. Otherwise one is built with the same converter, so
        // republished retries are encoded the way incoming messages are decoded.
        if (rabbitTemplate == null) {
            rabbitTemplate = new RabbitTemplate(connectionFactory);
            rabbitTemplate.setMessageConverter(messageConverter);
        }

        if (autoStart)
            start();
    }

    @Override
    public void onMessage(Message message, Channel channel) throws Exception {

        // This is the delivery tag used for acking; it shadows the consumer-tag field of the same
        // name.
        final long tag = message.getMessageProperties().getDeliveryTag();
        // A first delivery carries no header, so the count starts at 0.
        int retryCount = Conv.NI(message.getMessageProperties().getHeaders()
                .getOrDefault(RETRY_MESSAGE_PROP_KEY, "0"));

        String messageVersion = Conv.NS(message.getMessageProperties().getHeaders().getOrDefault(VERSION_PROP_KEY, ""));
        EventHandler.Action action = EventHandler.Action.RETRY;
        T object = null;
        String objectJson = "null";

        // The head is created only when the holder has none. It is then overwritten for each
        // message with that delivery's retry count and version.
        if (EventHeadHolder.getHeadLocal() == null) {
            EventHeadHolder.setHeadLocal(new EventHead());
        }

        EventHeadHolder.getHeadLocal().setRetryCount(retryCount);
        EventHeadHolder.getHeadLocal().setMessageVersion(messageVersion);

        try {

            object = (T) messageConverter.fromMessage(message);

            // A message without a version header is always handled. For example, bean version "2"
            // against header "1" skips the handler and goes to retry, and the log keeps objectJson
            // as "null".
            if (version != null && !StringUtils.isNullOrEmpty(messageVersion) && !version.equals(messageVersion)) {
                action = EventHandler.Action.RETRY;
                LOGGER.info("version not match,will be putting into retry");
            } else {
                action = eventHandler.handle(object);
                objectJson = YvanUtil.toJson(object);
            }


        } catch (Exception ex) {
            action = EventHandler.Action.RETRY;
            LOGGER.error("[" + exchange + "].onMessage error, object:" + objectJson, ex);
            // The finally block still republishes or acks before the exception leaves this method.
            throw ex;
        } finally {

            if (action == EventHandler.Action.RETRY) {

                MessageProperties prop = new MessageProperties();

                // A null object, for example after conversion threw, is logged here and acked
                // below, so it is not retried.
                if (object == null) {
                    LOGGER.info("retry fail, object is null");
                } else {

                    retryCount++;
                    LOGGER.info("retry [" + exchange + "], object:" + objectJson);
                    prop.getHeaders().put(RETRY_MESSAGE_PROP_KEY, retryCount);
                    prop.getHeaders().put(VERSION_PROP_KEY, messageVersion);

                    // The TTL is looked up for the incremented count: a first failure asks
                    // getTtl(1). A result of -1 ends retrying, and the message is then only acked.
                    long ttl = retryStrategy.getTtl(retryCount);

                    if (ttl == -1) {
                        LOGGER.info("retry end [" + exchange + "], object:" + objectJson + ", retry count:" + retryCount);
                    } else {
                        prop.setExpiration(Conv.NS(ttl));
                        message = messageConverter.toMessage(object, prop);
                        // Sent to the error exchange with the queue name as key, the message lands
                        // in <queue>_retry. When its expiration in milliseconds passes, it is
                        // dead-lettered back under retry_<queue> onto the main queue.
                        rabbitTemplate.send(getErrorExchange(), getQueue(), message);
                    }
                }

            } else if (action == EventHandler.Action.REJECT) {
                LOGGER.warn("reject [" + exchange + "], object:" + objectJson);
            }

            if (action == EventHandler.Action.PASS) {
                // PASS redelivers every unacknowledged message on this channel instead of acking.
                // Every other action, including RETRY after republishing, acks the original
                // delivery.
                channel.basicRecover(true);
            } else {
                channel.basicAck(tag, false);
            }
        }
    }

    private void init() {

        // For queue "order" the result is: exchange to order by routingKey, errorExchange to
        // order_retry by key "order", order_retry dead-lettering to errorExchange with key
        // retry_order, and errorExchange to order by retry_order.
        RabbitAdmin admin = new RabbitAdmin(connectionFactory);
        admin.declareExchange(new DirectExchange(getExchange()));
        admin.declareExchange(new DirectExchange(getErrorExchange()));
        admin.declareQueue(new Queue(getQueue()));

        admin.declareBinding(new Binding(
                getQueue(),
                Binding.DestinationType.QUEUE,
                getExchange(),
                getRoutingKey(),
                null));

        Map<String, Object> args = Maps.newHashMap();
        args.put("x-dead-letter-exchange", getErrorExchange());
        args.put("x-dead-letter-routing-key", getRetryRouteKey());
        // A durable, non-exclusive, non-auto-delete queue that has no consumer here; messages
        // leave it only by expiring back to the error exchange under the retry key.
        admin.declareQueue(new Queue(getDeadLetterQueueName(), true, false, false, args));

        admin.declareBinding(new Binding(
                getDeadLetterQueueName(),
                Binding.DestinationType.QUEUE,
                getErrorExchange(),
                getQueue(),
                null));

        admin.declareBinding(new Binding(
                getQueue(),
                Binding.DestinationType.QUEUE,
                getErrorExchange(),
                getRetryRouteKey(), null));

    }

    private String getRetryRouteKey() {
        return RETRY_ROUTING_KEY + "_" + getQueue();
    }

    private String getDeadLetterQueueName() {
        return getQueue() + "_retry";
    }


    /**
     * Needs afterPropertiesSet to have built the container first; before that the container field
     * is null.
     */
    public void start() {
        listenerContainer.start();
    }

    public void stop() {
        listenerContainer.stop();
    }

    public MessageConverter getMessageConverter() {
        return messageConverter;
    }

    public void setMessageConverter(MessageConverter messageConverter) {
        this.messageConverter = messageConverter;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getErrorExchange() {
        return errorExchange;
    }

    public void setErrorExchange(String errorExchange) {
        this.errorExchange = errorExchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public int getConcurrentConsumers() {
        return concurrentConsumers;
    }

    public void setConcurrentConsumers(int concurrentConsumers) {
        this.concurrentConsumers = concurrentConsumers;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public void setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public EventHandler<T> getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(EventHandler<T> eventHandler) {
        this.eventHandler = eventHandler;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public RabbitTemplate getRabbitTemplate() {
        return rabbitTemplate;
    }

    public void setRabbitTemplate(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
