package com.server.auditor.ssh.client.app.changepassword;

import android.app.Activity;
import android.content.Intent;

import com.server.auditor.ssh.client.app.StartActivity;

public final class LogoutHelper {
    private LogoutHelper() {
    }

    /** Opens the start screen as the only screen of the task. */
    public static void openStartScreen(Activity activity) {
        Intent intent = new Intent(activity, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
