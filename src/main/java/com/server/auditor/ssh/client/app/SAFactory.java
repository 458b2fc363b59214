/*
 * Process-wide holder that builds the sync services once per init and hands out the same instances
 * until init runs again.
 */
package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.synchronization.AccountManager;
import com.server.auditor.ssh.client.synchronization.SettingsAdapter;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.SyncStateAdapter;

/**
 * Hands out the app's services.
 */
public class SAFactory {
    private static SAFactory instance;

    private final AccountManager accountManager;
    private final SyncServiceHelper syncServiceHelper;
    private final SettingsAdapter settingsAdapter;
    private final SyncStateAdapter syncStateAdapter;

    /**
     * Built in dependency order: both adapters share the default preferences and feed
     * SyncServiceHelper, which AccountManager wraps; reading TermiusStorage here means storage
     * must be usable first.
     */
    private SAFactory() {
        TermiusStorage storage = TermiusStorage.getInstance();
        settingsAdapter = new SettingsAdapter(storage.getPreferences());
        syncStateAdapter = new SyncStateAdapter(storage.getPreferences());
        syncServiceHelper = new SyncServiceHelper(storage, settingsAdapter, syncStateAdapter);
        accountManager = new AccountManager(syncServiceHelper);
    }

    /** Made anew when the application starts. */
    public static synchronized void init() {
        // Replaces any earlier instance, so services fetched before a second init keep pointing at
        // the old objects.
        instance = new SAFactory();
    }

    public static synchronized SAFactory getInstance() {
        // Lazy fallback for when getInstance runs before TermiusApplication's init; synchronized
        // so two threads can't each build one.
        if (instance == null) {
            init();
        }
        return instance;
    }

    public AccountManager accountManager() {
        return accountManager;
    }

    public SyncServiceHelper getSyncServiceHelper() {
        return syncServiceHelper;
    }

    public SettingsAdapter getSettingsAdapter() {
        return settingsAdapter;
    }

    public SyncStateAdapter getSyncStateAdapter() {
        return syncStateAdapter;
    }
}
