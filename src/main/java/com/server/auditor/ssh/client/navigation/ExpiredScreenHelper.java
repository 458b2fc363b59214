/*
 * Opens the subscription-expired screen at most once while the stored flag stays set. The first
 * call writes the flag and starts ExpiredActivity, and every later call returns false without
 * opening anything.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.Activity;
import android.content.Intent;

import com.server.auditor.ssh.client.app.InsensitiveKeyValueRepository;

public final class ExpiredScreenHelper {
    private static final String EXPIRED_SCREEN_SHOWN = "expired_screen_shown";

    private ExpiredScreenHelper() {
    }

    /** Opens the expired screen the first time only; returns whether it opened. */
    public static boolean openExpiredScreen(Activity activity, InsensitiveKeyValueRepository repository) {
        if (repository.getBoolean(EXPIRED_SCREEN_SHOWN, false)) {
            return false;
        }
        // The flag is written before the screen starts; apply stores it asynchronously.
        repository.edit().putBoolean(EXPIRED_SCREEN_SHOWN, true).apply();
        activity.startActivity(new Intent(activity, ExpiredActivity.class));
        return true;
    }
}
