/*
 * Keeps a set of table names in preferences to mark tables whose upload failed; a sync checks the
 * mark and clears it once the upload succeeds.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Tables whose local changes have not reached the server yet, kept in the app's preferences.
 */
public class SyncStateAdapter {
    private static final String FAILED_TABLES = "update_failed_tables";
    private final SharedPreferences preferences;

    public SyncStateAdapter(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public synchronized void markTableAsUpdateFailed(String table) {
        // The stored set is copied before it changes, since a set returned by getStringSet must
        // not be modified; synchronized keeps two concurrent marks from losing one.
        Set<String> tables = new HashSet<>(preferences.getStringSet(FAILED_TABLES, new HashSet<>()));
        tables.add(table);
        preferences.edit().putStringSet(FAILED_TABLES, tables).apply();
    }

    public synchronized boolean isTableUpdateFailed(String table) {
        return preferences.getStringSet(FAILED_TABLES, new HashSet<>()).contains(table);
    }

    public synchronized void clearMark(String table) {
        Set<String> tables = new HashSet<>(preferences.getStringSet(FAILED_TABLES, new HashSet<>()));
        tables.remove(table);
        preferences.edit().putStringSet(FAILED_TABLES, tables).apply();
    }
}
