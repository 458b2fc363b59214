/*
 * Password change screen: once both fields are filled it asks AccountManager to change the
 * password, stores the returned key through PlainKeySaver under the key's username and the new
 * password, then starts a sync, shows a confirmation and closes. Failures from either step appear
 * in the error text and leave the screen open for another try.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.domain.apikey.PlainKeySaver;
import com.server.auditor.ssh.client.synchronization.AccountManager;
import com.server.auditor.ssh.client.synchronization.api.ApiException;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

/**
 * Changes the account password; the server's new key is stored with the new password.
 */
public class ChangePasswordActivity extends SshBaseFragmentActivity {
    private EditText currentField;
    private EditText newField;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity);
        currentField = findViewById(R.id.current_password);
        newField = findViewById(R.id.new_password);
        errorView = findViewById(R.id.change_password_error);
        findViewById(R.id.change_password_button).setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        String current = currentField.getText().toString();
        String newPassword = newField.getText().toString();
        // Both fields must be non-empty; unlike the login screen, nothing is trimmed.
        if (current.isEmpty() || newPassword.isEmpty()) {
            showError(getString(R.string.error_empty_fields));
            return;
        }
        AccountManager accountManager = SAFactory.getInstance().accountManager();
        // The work runs through AccountManager.call, which reports to the Result callbacks below.
        accountManager.call(() -> accountManager.changePassword(current, newPassword), new AccountManager.Result<ApiKey>() {
            @Override
            public void onSuccess(ApiKey key) {
                // The new password goes with the key, so what is stored matches the password just
                // set.
                storeKey(key, newPassword);
            }

            @Override
            public void onError(Exception e) {
                showError(e instanceof ApiException ? e.getMessage() : getString(R.string.error_network));
            }
        });
    }

    private void storeKey(ApiKey key, String newPassword) {
        TermiusStorage storage = TermiusStorage.getInstance();
        new PlainKeySaver(storage.getEncryptedKeyValueStorage(), new PlainKeySaver.SaverCallback() {
            @Override
            public void onKeyStored() {
                // Sync starts only once the key is stored; finish comes last, after the toast is
                // shown.
                SAFactory.getInstance().getSyncServiceHelper().startSync();
                Toast.makeText(ChangePasswordActivity.this, R.string.password_changed, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onKeyStoreError(String error) {
                showError(error);
            }
        }).storeKey(key, key.getUsername(), newPassword, null);
    }

    /**
     * No button is disabled on this screen, so a failure has nothing to re-enable.
     */
    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
