/*
 * A file-chooser screen that turns a chosen file and passphrase into an SshKeyDBModel through
 * SshKeyFactory. On success it returns the model to the caller as the parcelable "ssh_key_extra"
 * with RESULT_OK. An invalid key shows a toast and reopens the chooser while the activity stays
 * open. Read errors, oversized files and cancellations finish the activity without setting a
 * result here. onStart posts an ActivityStartedEvent on the bus, and onStop posts a TimeoutEvent
 * built from the "timeClosing" preference when isSentToBackground reports true.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.crystalnix.terminal.utils.logging.ErrorLogger;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.events.session.ActivityStartedEvent;
import com.server.auditor.ssh.client.events.session.TimeoutEvent;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.io.File;

public class SshKeyChooserActivity
        extends FileChooserActivity {
    private void saveKeyFromFile(String path, String passphrase) {
        SshKeyDBModel sshKeyDBModel = null;
        try {
            SshKeyFactory sshKeyFactory = new SshKeyFactory();
            sshKeyDBModel = sshKeyFactory.createFromFile(path, passphrase);
        } catch (Exception e) {
            // Any exception from key creation is handled the same way: the user is told the key is
            // invalid and the chooser is shown again instead of finishing.
            e.printStackTrace();

            Toast.makeText(this, getResources().getString(R.string.error_invalid_key),
                    Toast.LENGTH_LONG).show();
            showFileChooser();
            return;
        }

        Intent result = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("ssh_key_extra", sshKeyDBModel);
        result.putExtras(b);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onPassphraseCancelled() {
        finish();
    }

    private void showFileError() {
        Toast.makeText(
                SshKeyChooserActivity.this,
                getString(R.string.file_error),
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    protected void onFileReadError(Exception e) {
        ErrorLogger.Companion.logException(e);
        // The toast is posted to the UI thread so this handler works from any thread, and finish()
        // follows without waiting for the toast.
        runOnUiThread(SshKeyChooserActivity.this::showFileError);
        finish();
    }

    @Override
    protected void onFileChosen(File file, String passphrase) {
        // A null file is ignored, which leaves the activity open with no result set.
        if (file != null) {
            saveKeyFromFile(file.getAbsolutePath(), passphrase);
        }
    }

    @Override
    protected void onPickCancelled() {
        finish();
    }

    private void showIncorrectSize() {
        Toast.makeText(
                SshKeyChooserActivity.this,
                getString(R.string.incorrect_file_size),
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    protected void onFileTooLarge(String maxSizeMessage) {
        runOnUiThread(SshKeyChooserActivity.this::showIncorrectSize);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chooser is opened here only for ACTION_MAIN intents; for any other action, onCreate
        // does not open it.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            showFileChooser();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        postStartEvent();
    }

    @Override
    protected void onStop() {
        // The timeout event is posted only when isSentToBackground is true; any other stop posts
        // nothing.
        if (SshBaseFragmentActivity.Companion.isSentToBackground(this)) {
            postTimeoutEvent();
        }
        super.onStop();
    }

    public void postTimeoutEvent() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String seconds = settings.getString("timeClosing", "-1");
        // The default "-1" gives -1000 ms, and "300" gives 300000 ms. A non-numeric value throws
        // NumberFormatException. Multiplying by 1000L does the product in long, so large second
        // counts do not overflow int.
        int numSeconds = Integer.parseInt(seconds);
        long timeOut = numSeconds * 1000L;

        BusProvider.getInstance().post(new TimeoutEvent(timeOut));
    }

    public void postStartEvent() {
        BusProvider.getInstance().post(new ActivityStartedEvent());
    }
}
