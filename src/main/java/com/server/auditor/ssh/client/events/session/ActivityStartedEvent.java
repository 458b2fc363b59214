package com.server.auditor.ssh.client.events.session;

/**
 * A screen of the app started.
 */
public class ActivityStartedEvent {
}
