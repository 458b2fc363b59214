/*
 * Login screen that validates the fields, asks AccountManager to log in, hands the returned key
 * with the email and password to EncryptedKeySaver, and starts a sync once the key is stored. The
 * activity registers as a sync callback receiver in onCreate, and only a successful sync result
 * opens MainActivity and closes this screen; each failure along the way goes through showError,
 * which re-enables the button and shows a message.
 */
package com.server.auditor.ssh.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.MainActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.domain.apikey.EncryptedKeySaver;
import com.server.auditor.ssh.client.synchronization.AccountManager;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.ApiException;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

/**
 * The start screen: logs in, stores the key, runs the first sync, then opens the app.
 */
public class StartActivity extends SshBaseFragmentActivity implements SyncCallbackResultReceiver {
    private EditText emailField;
    private EditText passwordField;
    private TextView errorView;
    private View loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_screen);
        emailField = findViewById(R.id.login_email);
        passwordField = findViewById(R.id.login_password);
        errorView = findViewById(R.id.login_error);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> logIn());
        // Registered before any login can start, so the sync started from storeKey reports back to
        // onServiceCallback.
        SAFactory.getInstance().getSyncServiceHelper().register(this);
    }

    private void logIn() {
        errorView.setVisibility(View.GONE);
        // Only the email is trimmed; spaces in the password are kept as typed.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.error_empty_fields));
            return;
        }
        // Disabled to block a second login while one runs; showError is the one place that enables
        // it again.
        loginButton.setEnabled(false);
        SAFactory.getInstance().accountManager().call(
                () -> SAFactory.getInstance().accountManager().login(email, password),
                new AccountManager.Result<ApiKey>() {
                    @Override
                    public void onSuccess(ApiKey key) {
                        storeKey(key, email, password);
                    }

                    @Override
                    public void onError(Exception e) {
                        // An ApiException's own message is shown; any other exception gets the
                        // generic network text.
                        showError(e instanceof ApiException ? e.getMessage() : getString(R.string.error_network));
                    }
                });
    }

    private void storeKey(ApiKey key, String email, String password) {
        TermiusStorage storage = TermiusStorage.getInstance();
        new EncryptedKeySaver(storage.getEncryptedKeyValueStorage(), new EncryptedKeySaver.StorageCallback() {
            @Override
            public void onKeyStored() {
                // Sync starts only after the key is stored; the screen waits for its result in
                // onServiceCallback.
                SAFactory.getInstance().getSyncServiceHelper().startSync();
            }

            @Override
            public void onKeyStoreError(String error) {
                showError(error);
            }
        }).storeKey(key, email, password, null);
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // Ignores results of other kinds and results arriving once the activity is closing, so a
        // second success can't open MainActivity again.
        if (resultCode != SyncServiceHelper.RESULT_SYNC || isFinishing()) {
            return;
        }
        if (resultData.getBoolean(SyncServiceHelper.EXTRA_SUCCESS)) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the login screen from the back stack.
            finish();
        } else {
            showError(resultData.getString(SyncServiceHelper.EXTRA_ERROR));
        }
    }

    private void showError(String message) {
        loginButton.setEnabled(true);
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
