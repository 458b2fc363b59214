/*
 * Builds its layout in code each time show runs. It keeps the resulting dialog so that dismiss can
 * close it later.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a spinner and a message, that the user can't close.
 */
public class ProgressDialogHelper {
    private final String message;
    private AlertDialog dialog;

    public ProgressDialogHelper(String message) {
        this.message = message;
    }

    public void show(Context context) {
        LinearLayout layout = new LinearLayout(context);
        // These padding values are raw pixels, not dp.
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(32, 0, 0, 0);
        layout.addView(text);
        // With setCancelable(false), back presses and outside taps don't close the dialog. A
        // second show replaces the stored reference, so dismiss then closes only the newest
        // dialog.
        dialog = new AlertDialog.Builder(context).setView(layout).setCancelable(false).show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
