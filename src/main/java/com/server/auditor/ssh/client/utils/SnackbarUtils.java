/*
 * Builds Material Snackbars anchored on a view, from a given string or from a string resource that
 * the context resolves. Neither method shows the snackbar; the caller does.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarUtils {
    private SnackbarUtils() {
    }

    public static Snackbar makeFromString(Context context, View view, String text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    public static Snackbar makeFromResource(Context context, View view, int textResId, int duration) {
        return Snackbar.make(view, context.getString(textResId), duration);
    }
}
