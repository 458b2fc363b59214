/*
 * Reports the outcome of a sync as either success or failure, with no further details.
 */
package com.server.auditor.ssh.client.listeners;

public interface SyncResultListener {
    void onSyncSuccess();

    void onSyncFailure();
}
