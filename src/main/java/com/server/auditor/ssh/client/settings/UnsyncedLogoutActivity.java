/*
 * Shows a warning and a log-out button built in code, not from a layout file; the button asks the
 * sync service helper to log out, and the activity, registered as one of its receivers, answers
 * the logout result by opening the start screen and closing itself.
 */
package com.server.auditor.ssh.client.settings;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.changepassword.LogoutHelper;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

/**
 * Warns that some changes have not reached the server; the user may log out anyway.
 */
public class UnsyncedLogoutActivity extends SshBaseFragmentActivity implements SyncCallbackResultReceiver {
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_LOGOUT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        TextView warning = new TextView(this);
        warning.setText(R.string.unsynced_logout_warning);
        Button logout = new Button(this);
        logout.setId(R.id.logout_anyway_button);
        logout.setText(R.string.logout_anyway);
        logout.setOnClickListener(v -> {
            // Disabling the button keeps a second tap from queuing another logout behind the
            // first.
            v.setEnabled(false);
            SAFactory.getInstance().getSyncServiceHelper().startExperimentalLogout();
        });
        layout.addView(warning);
        layout.addView(logout);
        setContentView(layout);
        // The helper holds receivers only through weak references, so this registration does not
        // keep a finished activity alive.
        SAFactory.getInstance().getSyncServiceHelper().register(this);
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // The success flag is not read: the logout task clears local data in a finally block, so
        // the start screen opens even when the server call fails.
        if (resultCode == SyncServiceHelper.RESULT_LOGOUT && !isFinishing()) {
            LogoutHelper.openStartScreen(this);
            finish();
        }
    }
}
