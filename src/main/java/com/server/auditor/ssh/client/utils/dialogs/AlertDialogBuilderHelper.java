/*
 * Wraps one AlertDialog.Builder and fills in preset content. Both methods change the wrapped
 * builder and return it, so calls can be chained before create or show.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.view.View;

import com.server.auditor.ssh.client.R;

public class AlertDialogBuilderHelper {
    private final AlertDialog.Builder builder;

    public AlertDialogBuilderHelper(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    public AlertDialog.Builder prepareLogoutDialog() {
        return builder.setTitle(R.string.logout_dialog_title).setMessage(R.string.logout_dialog_message);
    }

    public AlertDialog.Builder setCustomView(View view) {
        return builder.setView(view);
    }
}
