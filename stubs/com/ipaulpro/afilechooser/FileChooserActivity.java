// Stand-in for the file chooser library's activity (not served): it opens the system picker,
// copies the picked file to the cache under its own name, asks for the key's passphrase and
// deletes the copy once it is handed on.
package com.ipaulpro.afilechooser;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileChooserActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 6384;
    public static final long MAX_FILE_SIZE = 512 * 1024;

    /** The passphrase prompt was cancelled. */
    protected abstract void onPassphraseCancelled();

    /** The picked file could not be read. */
    protected abstract void onFileReadError(Exception e);

    /** The picked file, copied to the cache, and the passphrase typed for it. */
    protected abstract void onFileChosen(File file, String passphrase);

    /** The pick was cancelled. */
    protected abstract void onPickCancelled();

    /** The picked file is over the size limit. */
    protected abstract void onFileTooLarge(String maxSizeMessage);

    /** Opens the system picker. */
    protected void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            onPickCancelled();
            return;
        }
        File copy = new File(getCacheDir(), displayName(data.getData()));
        boolean copied;
        try {
            copied = copyToCache(data.getData(), copy);
        } catch (IOException e) {
            copy.delete();
            onFileReadError(e);
            return;
        }
        if (!copied) {
            copy.delete();
            onFileTooLarge("The file is larger than " + MAX_FILE_SIZE / 1024 + " KB");
            return;
        }
        askPassphrase(copy);
    }

    /** Returns false when the file is over the size limit. */
    private boolean copyToCache(Uri uri, File copy) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                throw new IOException("The file could not be opened");
            }
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                total += read;
                if (total > MAX_FILE_SIZE) {
                    return false;
                }
                out.write(buffer, 0, read);
            }
        }
        return true;
    }

    /** The picked file's display name, else the Uri's last path segment. */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    private void askPassphrase(File file) {
        EditText passphrase = new EditText(this);
        passphrase.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passphrase.setHint("Passphrase (if any)");
        new AlertDialog.Builder(this)
                .setTitle("Key passphrase")
                .setView(passphrase)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    onFileChosen(file, passphrase.getText().toString());
                    file.delete();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    file.delete();
                    onPassphraseCancelled();
                })
                .show();
    }
}
