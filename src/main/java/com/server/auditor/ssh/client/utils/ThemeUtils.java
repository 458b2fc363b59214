/*
 * Reads values out of the theme attached to a context.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so data holds the final value
        // rather than a reference to it.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
