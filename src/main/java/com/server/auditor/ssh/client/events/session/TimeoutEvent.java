package com.server.auditor.ssh.client.events.session;

/**
 * The app went to the background; sessions close after the timeout (ms; negative: never).
 */
public class TimeoutEvent {
    private final long timeout;

    public TimeoutEvent(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }
}
