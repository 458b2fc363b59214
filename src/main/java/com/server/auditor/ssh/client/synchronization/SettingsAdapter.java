package com.server.auditor.ssh.client.synchronization;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings table: the settings that the next sync uploads, kept in the app's preferences.
 */
public class SettingsAdapter {
    private static final String SETTINGS = "synced_settings";
    private final SharedPreferences preferences;

    public SettingsAdapter(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void putSettings(SASettings settings) {
        preferences.edit().putString(SETTINGS, settings.toJson().toString()).apply();
    }

    /** The settings put last, or the current ones when none were put. */
    public JSONObject getSettings() {
        String stored = preferences.getString(SETTINGS, null);
        try {
            return stored == null ? new SASettings().toJson() : new JSONObject(stored);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
