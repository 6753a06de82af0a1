package com.torrorex.eventsourcing;

/**
 * The head of the event that the current thread handles.
 */
public class EventHeadHolder {

    private static final ThreadLocal<EventHead> HEAD_LOCAL = new ThreadLocal<>();

    public static EventHead getHeadLocal() {
        return HEAD_LOCAL.get();
    }

    public static void setHeadLocal(EventHead head) {
        HEAD_LOCAL.set(head);
    }
}
