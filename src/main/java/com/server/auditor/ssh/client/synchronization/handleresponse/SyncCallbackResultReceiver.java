package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

/**
 * Receives the results of sync, logout and account requests from the sync service helper.
 */
public interface SyncCallbackResultReceiver {
    void onServiceCallback(int resultCode, Bundle resultData);
}
