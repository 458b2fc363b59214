/*
 * Robolectric tests for the SSH key chooser screen: importing keys picked through the system
 * picker, rejecting bad, oversized or unreadable files, cancelling, and the session events the
 * screen posts on the bus. The two pick helpers drive each pick: they answer the picker's result
 * and then the passphrase dialog. assertImports then checks the result the activity hands back.
 * Each test starts its own activity, except badKeysAndCancels, which reuses one activity across
 * several picks.
 */
package com.server.auditor.ssh.client.keymanager;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.events.session.ActivityStartedEvent;
import com.server.auditor.ssh.client.events.session.TimeoutEvent;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SshKeyChooserActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the activity and runs it through create, start and resume, so the picker intent is
     * already queued when a test reads it.
     */
    private static ActivityController<SshKeyChooserActivity> start() {
        return Robolectric.buildActivity(SshKeyChooserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /**
     * Resolves a fixture from the test resources' keys folder; a private key "x" has its public
     * half in "x.pub".
     */
    private static File key(String name) throws Exception {
        return new File(SshKeyChooserActivityTest.class.getResource("/keys/" + name).toURI());
    }

    /** A document provider, as the system picker hands on: the file is named only by its display name. */
    public static class Documents extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every query with one row, whatever the Uri. A content Uri ending in "1"
         * therefore still resolves to the display name id_ed25519, and assertImports checks that
         * the key is named by it.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"id_ed25519"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void pick(SshKeyChooserActivity a, File file, String passphrase) {
        pick(a, file, Uri.fromFile(file), passphrase);
    }

    /** Checks that the picker is open, picks the file and answers a prompt, if any (null: Cancel). */
    private static void pick(SshKeyChooserActivity a, File file, Uri uri, String passphrase) {
        // Fails with a null pointer if no activity was started, so each call also asserts that the
        // screen opened, or reopened, the picker.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // Clears earlier toasts so the latest toast read after this pick belongs to this pick.
        ShadowToast.reset();
        shadowOf(a).receiveResult(started, RESULT_OK, new Intent().setData(uri));
        // Only a real file under 9999 bytes is expected to reach the passphrase prompt. The
        // 524289-byte file and the missing file in oversizeAndUnreadableFilesFinish get no dialog.
        if (file.isFile() && file.length() < 9999) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            if (passphrase != null) {
                ((EditText) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).setText(passphrase);
            }
            // A null passphrase presses Cancel, anything else presses OK. Idling the main looper
            // then runs the work the click posted.
            d.getButton(passphrase == null ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Imports one fixture and checks the result the activity returns.
     */
    private static void assertImports(String name, String passphrase, Uri uri) throws Exception {
        SshKeyChooserActivity a = start().get();
        pick(a, key(name), uri, passphrase);
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        SshKeyDBModel m = shadowOf(a).getResultIntent().getParcelableExtra("ssh_key_extra");
        String[] pub = new String(Files.readAllBytes(key(name + ".pub").toPath())).split(" ");
        String[] got = m.getPublicKey().split(" ");
        // Only the key type and base64 fields of the .pub file must match; the comment field is
        // checked separately.
        assertEquals(pub[0] + pub[1], got[0] + got[1]);
        // The third field of the returned public key must be the file name, e.g. "id_ed25519", not
        // any comment from the .pub file.
        assertEquals(name, got[2]);
        Parcel parcel = Parcel.obtain();
        m.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The first string in the parcel must be the key's name.
        assertEquals(name, parcel.readString());
        // The cached copy of the picked file must be gone once the key is handed on.
        assertArrayEquals(new String[0], a.getCacheDir().list());
        assertTrue(a.isFinishing());
    }

    @Test
    public void importsOpenSshAndEncryptedPemKeys() throws Exception {
        // Registers the provider under the "documents" authority so display-name queries for the
        // content Uri reach Documents. The shadow resolver then serves the key bytes for that same
        // Uri.
        Robolectric.setupContentProvider(Documents.class, "documents");
        Uri document = Uri.parse("content://documents/document/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(document, new FileInputStream(key("id_ed25519")));
        // The OpenSSH key takes an empty passphrase; the PEM RSA key below is encrypted and needs
        // "secret".
        assertImports("id_ed25519", "", document);
        assertImports("rsa_pem", "secret", Uri.fromFile(key("rsa_pem")));
    }

    @Test
    public void badKeysAndCancels() throws Exception {
        File junk = tmp.newFile();
        Files.write(junk.toPath(), "no key".getBytes());
        SshKeyChooserActivity a = start().get();
        // The encrypted key with a wrong passphrase and a text file both give error_invalid_key
        // and leave the activity open. The next pick call then requires the picker to have been
        // launched again.
        for (File f : new File[] {key("rsa_pem"), junk}) {
            pick(a, f, "wrong");
            assertEquals(a.getString(R.string.error_invalid_key), ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        // Cancelling the passphrase prompt finishes the screen without a result intent.
        pick(a, key("rsa_pem"), null);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());

        a = start().get();
        // A cancelled picker result also finishes the screen with no result intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void oversizeAndUnreadableFilesFinish() throws Exception {
        File big = tmp.newFile();
        // Writes 512 * 1024 + 1 = 524289 bytes, one byte over the limit, which must give
        // incorrect_file_size.
        Files.write(big.toPath(), new byte[512 * 1024 + 1]);
        // This file is never created, so opening it must give file_error.
        File missing = new File(tmp.getRoot(), "missing");
        int[] toasts = {R.string.incorrect_file_size, R.string.file_error};
        File[] files = {big, missing};
        for (int i = 0; i < 2; i++) {
            SshKeyChooserActivity a = start().get();
            pick(a, files[i], "");
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
            assertNull(shadowOf(a).getResultIntent());
        }
    }

    @Test
    public void postsStartAndTimeoutEvents() {
        List<Object> events = new ArrayList<>();
        Object subscriber = new Object() {
            // Records "started" for each start event and the timeout value for each timeout event,
            // in order.
            @Subscribe public void started(ActivityStartedEvent e) { events.add("started"); }
            @Subscribe public void timeout(TimeoutEvent e) { events.add(e.getTimeout()); }
        };
        BusProvider.getInstance().register(subscriber);
        try {
            ActivityController<SshKeyChooserActivity> c = start();
            c.pause().stop();
            // No timeout event is expected from the first stop, before the process list is
            // emptied; one follows each stop after it.
            shadowOf(c.get().getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
            c.restart().resume().pause().stop();
            PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putString("timeClosing", "30").commit();
            c.restart().resume().pause().stop();
            // With no timeClosing preference the timeout is -1000; with "30" it is 30000, the
            // setting times 1000.
            assertEquals(List.of("started", "started", -1000L, "started", 30000L), events);
        } finally {
            // Unregistering keeps the shared bus instance from calling this subscriber in later
            // tests.
            BusProvider.getInstance().unregister(subscriber);
        }
    }
}
