/*
 * Runs event sending and receiving against a live RabbitMQ broker. Each test builds a container
 * for a fresh random queue, with a routing key equal to the queue name. Its handler records what
 * it receives and answers with a fixed action. An EventTemplate then sends an Order to the same
 * exchange. The recorded queue lets a test wait up to ten seconds for deliveries and check retry
 * counts, retries, drops and version mismatches. The After method stops the containers and deletes
 * each queue together with its retry queue.
 */
package com.torrorex.app;

import com.torrorex.eventsourcing.EventConfig;
import com.torrorex.eventsourcing.EventContainerFactoryBean;
import com.torrorex.eventsourcing.EventContainerFactoryBeanBuilder;
import com.torrorex.eventsourcing.EventHandler;
import com.torrorex.eventsourcing.EventHeadHolder;
import com.torrorex.eventsourcing.EventTemplate;
import com.torrorex.eventsourcing.EventTemplateBuilder;
import com.torrorex.eventsourcing.RabbitMqProperties;
import com.torrorex.eventsourcing.RetryStrategy;
import com.torrorex.spring.SpringDynamicCreationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Against the RabbitMQ server of stubs/start.sh.
 */
public class EventSourcingTest {

    /**
     * Public fields and a no-arg constructor let the Order travel in a message and be rebuilt.
     * equals compares id and amount, so a received copy matches a new instance.
     */
    public static class Order {
        public String id;
        public int amount;

        public Order() {
        }

        Order(String id, int amount) {
            this.id = id;
            this.amount = amount;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Order && Objects.equals(id, ((Order) o).id) && amount == ((Order) o).amount;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, amount);
        }
    }

    /**
     * What the handler saw: the event and the retry count of its head.
     */
    private final BlockingQueue<Object[]> handled = new LinkedBlockingQueue<>();
    /**
     * Every container started here is recorded so that stopAndDelete can stop it.
     */
    private final List<EventContainerFactoryBean> containers = new ArrayList<>();
    /**
     * Every queue name used is recorded so that it and its retry queue are deleted after each
     * test.
     */
    private final List<String> queues = new ArrayList<>();

    @After
    public void stopAndDelete() {
        // The listeners are stopped before their queues are deleted.
        containers.forEach(EventContainerFactoryBean::stop);
        // A container is built from the version-1 config only to get a connection factory for the
        // admin. Each queue name is deleted together with its name plus _retry.
        AmqpAdmin admin = new RabbitAdmin(EventContainerFactoryBeanBuilder.build(config("1")).getConnectionFactory());
        queues.forEach(queue -> {
            admin.deleteQueue(queue);
            admin.deleteQueue(queue + "_retry");
        });
    }

    @Test
    public void templateSendsAndContainerReceivesSameType() throws Exception {
        // The first delivery is expected to carry retry count 0 in the head that EventHeadHolder
        // gives the handler's thread.
        String queue = container(EventHandler.Action.ACCEPT);
        send("1", queue, new Order("o-1", 5));
        Object[] event = handled.poll(10, TimeUnit.SECONDS);
        assertEquals(new Order("o-1", 5), event[0]);
        assertEquals(0, event[1]);
    }

    @Test
    public void retryComesBackAfterDelayWithRetryCount() throws Exception {
        // With a RETRY answer, the message comes back after the strategy's single 300 ms delay,
        // with retry count 1.
        String queue = container(EventHandler.Action.RETRY);
        send("1", queue, new Order("o-2", 1));
        assertEquals(0, handled.poll(10, TimeUnit.SECONDS)[1]);
        long first = System.currentTimeMillis();
        Object[] retried = handled.poll(10, TimeUnit.SECONDS);
        assertEquals(new Order("o-2", 1), retried[0]);
        assertEquals(1, retried[1]);
        // At least 250 ms must pass between the two deliveries, which leaves some slack below the
        // 300 ms delay.
        assertEquals(true, System.currentTimeMillis() - first >= 250);
        // RetryStrategy(300) allows one retry only
        assertNull(handled.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void otherVersionGoesToRetryWithoutHandler() throws Exception {
        String queue = container(EventHandler.Action.ACCEPT);
        // The message is sent with version 2 while the container uses version 1. It is expected in
        // the retry queue, and the handler is never called.
        send("2", queue, new Order("o-3", 1));
        RabbitAdmin admin = new RabbitAdmin(containers.get(0).getConnectionFactory());
        // Reads the retry queue's message count every 20 ms, up to 100 times (about two seconds),
        // until it reads the Integer 1.
        for (int i = 0; i < 100 && !Integer.valueOf(1).equals(admin.getQueueProperties(queue + "_retry").get(RabbitAdmin.QUEUE_MESSAGE_COUNT)); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, admin.getQueueProperties(queue + "_retry").get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
        // One second with nothing handled shows that the handler was skipped.
        assertNull(handled.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void rejectDropsTheMessage() throws Exception {
        // A REJECT answer drops the message, so it is handled once and never again.
        String queue = container(EventHandler.Action.REJECT);
        send("1", queue, new Order("o-4", 1));
        assertEquals(new Order("o-4", 1), handled.poll(10, TimeUnit.SECONDS)[0]);
        assertNull(handled.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void containerFromBeanDefinitionReceives() throws Exception {
        // A unique queue name keeps runs from seeing each other's leftover messages.
        String queue = "test.bean." + UUID.randomUUID();
        queues.add(queue);
        GenericApplicationContext context = new GenericApplicationContext();
        // The context is refreshed first, so the bean is added to an already running context.
        context.refresh();
        // The definition builder made from the config is given the queue, routing key and handler
        // as properties. The container that getBean creates is expected to be listening.
        SpringDynamicCreationUtil.addIntoSpringContext(context, "orderContainer",
                EventContainerFactoryBeanBuilder.buildBeanDefBuilder(config("1"))
                        .addPropertyValue("queue", queue)
                        .addPropertyValue("routingKey", queue)
                        .addPropertyValue("eventHandler", handler(EventHandler.Action.ACCEPT))
                        .getBeanDefinition());
        containers.add(context.getBean(EventContainerFactoryBean.class));
        send("1", queue, new Order("o-5", 2));
        assertEquals(new Order("o-5", 2), handled.poll(10, TimeUnit.SECONDS)[0]);
    }

    private String container(EventHandler.Action answer) throws Exception {
        String queue = "test." + UUID.randomUUID();
        queues.add(queue);
        // Queue and routing key share the random name, so a message sent with that key reaches
        // this queue.
        EventContainerFactoryBean<Order> container = EventContainerFactoryBeanBuilder.build(config("1"));
        container.setQueue(queue);
        container.setRoutingKey(queue);
        // One retry after 300 ms, far shorter than the default delays.
        container.setRetryStrategy(new RetryStrategy(300));
        container.setEventHandler(handler(answer));
        // afterPropertiesSet is called by hand after every setter, as Spring would do for a bean.
        container.afterPropertiesSet();
        containers.add(container);
        return queue;
    }

    private EventHandler<Order> handler(EventHandler.Action answer) {
        return order -> {
            // Records the event together with the retry count of the head held for this thread.
            // The fixed answer lets each test choose what the container does.
            handled.add(new Object[]{order, EventHeadHolder.getHeadLocal().getRetryCount()});
            return answer;
        };
    }

    private void send(String version, String routingKey, Order order) {
        // Each send builds a new template, so its version can differ from the container's.
        EventTemplate template = EventTemplateBuilder.build(config(version));
        template.setExchange("test.events");
        template.convertAndSend(routingKey, order);
    }

    /**
     * Every config points at the same local broker and the same exchanges; only the version
     * differs.
     */
    private static EventConfig config(String version) {
        RabbitMqProperties rabbitmq = new RabbitMqProperties();
        rabbitmq.setHost("127.0.0.1");
        rabbitmq.setPort(5672);
        rabbitmq.setUsername("guest");
        rabbitmq.setPassword("guest");
        rabbitmq.setVhost("/");
        EventConfig config = new EventConfig();
        config.setRabbitmq(rabbitmq);
        config.setExchangeName("test.events");
        config.setErrorExchangeName("test.events.error");
        config.setVersion(version);
        return config;
    }
}
