/*
 * Process-wide singleton whose getApiKey reads TermiusStorage on each call, so it returns the
 * currently stored key, or null when none is stored.
 */
package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

public class ApplicationHolder {
    private static final ApplicationHolder INSTANCE = new ApplicationHolder();

    public static ApplicationHolder getInstance() {
        return INSTANCE;
    }

    public ApiKey getApiKey() {
        return TermiusStorage.getInstance().getApiKey();
    }
}
