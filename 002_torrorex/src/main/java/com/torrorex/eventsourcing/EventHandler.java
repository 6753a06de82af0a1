package com.torrorex.eventsourcing;

/**
 * Handles an event received by an EventContainerFactoryBean; the answer tells the container what
 * to do with the message.
 */
public interface EventHandler<T> {

    Action handle(T event) throws Exception;

    enum Action {
        /**
         * 处理成功, 消息确认
         */
        ACCEPT,
        /**
         * 按重试策略延迟后重新投递
         */
        RETRY,
        /**
         * 丢弃消息
         */
        REJECT,
        /**
         * 不确认, 消息重新入队
         */
        PASS
    }
}
