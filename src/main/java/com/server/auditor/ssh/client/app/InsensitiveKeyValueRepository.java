/*
 * Thin wrapper over a given SharedPreferences: reads pass the default through for missing keys,
 * and writes go through the returned editor.
 */
package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

/**
 * Plain (not secret) values in the app's default preferences.
 */
public class InsensitiveKeyValueRepository {
    private final SharedPreferences preferences;

    public InsensitiveKeyValueRepository(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Nothing is saved until the caller applies or commits the returned editor.
     */
    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
