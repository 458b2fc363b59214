// Stand-in for the analytics service (not rebuilt): it only writes the events to the log.
package com.server.auditor.ssh.client.utils.analytics;

import timber.log.Timber;

public class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void sendCloudImportOpened(AnalyticsEvents.CloudProvider provider) {
        Timber.i("Cloud import opened: %s", provider);
    }
}
