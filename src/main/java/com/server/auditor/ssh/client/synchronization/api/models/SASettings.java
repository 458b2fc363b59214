/*
 * Captures two synced settings, whether keys and passwords sync and the color scheme, from app
 * storage at construction, and turns them into JSON for upload.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.server.auditor.ssh.client.app.InsensitiveKeyValueRepository;
import com.server.auditor.ssh.client.app.TermiusStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synced settings, taken from the app's preferences when made.
 */
public class SASettings {
    private final boolean useSyncKeysAndPasswords;
    private final int colorScheme;

    public SASettings() {
        InsensitiveKeyValueRepository preferences = TermiusStorage.getInstance().getInsensitiveKeyValueRepository();
        // Key sync defaults to on when the preference was never written.
        useSyncKeysAndPasswords = preferences.getBoolean("use_sync_keys_and_passwords", true);
        colorScheme = TermiusStorage.getInstance().getColorScheme();
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("use_sync_keys_and_passwords", useSyncKeysAndPasswords)
                    .put("color_scheme", colorScheme);
        } catch (JSONException e) {
            // The keys are fixed non-null strings, so put has no cause to throw; rethrowing
            // unchecked spares callers a handler.
            throw new IllegalStateException(e);
        }
    }
}
