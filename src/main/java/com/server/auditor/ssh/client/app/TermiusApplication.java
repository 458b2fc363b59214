/*
 * Process entry point: it keeps the application context in a static field, plants a debug log tree
 * if none exists yet, then builds TermiusStorage before SAFactory, whose constructor reads it.
 */
package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import timber.log.Timber;

public class TermiusApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        TermiusStorage.init(appContext);
        SAFactory.init();
    }
}
