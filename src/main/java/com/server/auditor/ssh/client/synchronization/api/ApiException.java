package com.server.auditor.ssh.client.synchronization.api;

/**
 * The server answered with an error status; network failures are IOExceptions instead.
 */
public class ApiException extends Exception {
    private final int status;
    private final String field;

    public ApiException(int status, String message, String field) {
        super(message);
        this.status = status;
        this.field = field;
    }

    public int getStatus() {
        return status;
    }

    /** The request field the server refused, or null. */
    public String getField() {
        return field;
    }
}
