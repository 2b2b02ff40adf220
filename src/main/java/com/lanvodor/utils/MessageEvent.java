package com.lanvodor.utils;

/**
 * An event posted on the EventBus: what happened, and its text if any.
 */
public class MessageEvent {
    private final String action;
    private final String payload;

    public MessageEvent(String action) {
        this(action, null);
    }

    public MessageEvent(String action, String payload) {
        this.action = action;
        this.payload = payload;
    }

    public String getAction() {
        return action;
    }

    public String getPayload() {
        return payload;
    }
}
