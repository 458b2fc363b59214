/*
 * Covers login, password change, logout and settings upload end to end. Each test gets a fresh
 * ApiServer in setUp and stops it in tearDown. The tests act through the real screens, then check
 * both the UI and what the storage singleton holds, since that is the same instance the app writes
 * to. tryLogin fills the start screen and returns the visible error text, or null when no error
 * appeared.
 */
package com.server.auditor.ssh.client.app;

import static com.server.auditor.ssh.client.AppTestSupport.EMAIL;
import static com.server.auditor.ssh.client.AppTestSupport.PASSWORD;
import static com.server.auditor.ssh.client.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppTestSupport;
import com.server.auditor.ssh.client.MainActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {
    private ApiServer server;
    private final TermiusStorage storage = TermiusStorage.getInstance();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String tryLogin(StartActivity start, String email, String password) {
        ((EditText) start.findViewById(R.id.login_email)).setText(email);
        ((EditText) start.findViewById(R.id.login_password)).setText(password);
        start.findViewById(R.id.login_button).performClick();
        TextView error = start.findViewById(R.id.login_error);
        // Either an error or a finished screen ends the wait. A login that does neither fails
        // after ten seconds.
        waitFor(() -> error.getVisibility() == View.VISIBLE || start.isFinishing());
        // A null result means the screen finished with no error showing, which the tests read as
        // success.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void startScreenLogsInStoresTheKeyAndSyncs() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, AppTestSupport.launcherIntent()).setup().get();
        StartActivity start = AppTestSupport.startNext(launcher, StartActivity.class);
        // One start screen is reused for three attempts in order: empty password, wrong password,
        // then the right one. The empty case must show the empty-fields string resource.
        assertEquals(start.getString(R.string.error_empty_fields), tryLogin(start, EMAIL, ""));
        // Expects this exact text on the error label for a wrong password.
        assertEquals("Incorrect username or password", tryLogin(start, EMAIL, "wrong"));
        assertNull(tryLogin(start, EMAIL, PASSWORD));
        assertEquals(EMAIL, storage.getApiKey().getUsername());
        assertEquals(EMAIL, storage.getAccount().optString("username"));
        // Login runs exactly one sync, so the count is 1 and the last-sync time is no longer
        // empty.
        assertEquals(1, storage.getSyncCount());
        assertFalse(storage.getInsensitiveKeyValueRepository().getString("last_sync_datetime", "").isEmpty());
        // After the successful login, the start screen must have started MainActivity.
        MainActivity main = AppTestSupport.startNext(start, MainActivity.class);
        assertNotNull(main.findViewById(R.id.premium_title));
    }

    @Test
    public void changePasswordStoresTheNewKey() {
        AppTestSupport.logIn(EMAIL, PASSWORD);
        // The token is saved before the change so the test can show that the stored key gets
        // replaced.
        String oldToken = storage.getApiKey().getKey();
        // The screen is built directly rather than navigated to. It relies on the login above
        // having stored a key.
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TextView error = screen.findViewById(R.id.change_password_error);
        ((EditText) screen.findViewById(R.id.current_password)).setText("wrong");
        ((EditText) screen.findViewById(R.id.new_password)).setText("new-password");
        screen.findViewById(R.id.change_password_button).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong password", error.getText().toString());

        ((EditText) screen.findViewById(R.id.current_password)).setText(PASSWORD);
        // The toast count is taken before the click, so exactly one new toast is required.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.change_password_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertNotEquals(oldToken, storage.getApiKey().getKey());
        assertNotNull(storage.getApiKey().getSalt());
        // A fresh start screen then shows that the server refuses the old password and accepts the
        // new one.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("Incorrect username or password", tryLogin(start, EMAIL, PASSWORD));
        assertNull(tryLogin(start, EMAIL, "new-password"));
    }

    @Test
    public void logoutClearsTheAccountAndOpensTheStartScreen() {
        MainActivity main = AppTestSupport.logIn(EMAIL, PASSWORD).get();
        // Logout is started through the sync helper, not through the profile screen.
        SAFactory.getInstance().getSyncServiceHelper().startExperimentalLogout();
        waitFor(main::isFinishing);
        assertNull(storage.getApiKey());
        assertNull(storage.getAccount());
        assertFalse(storage.isLoggedIn());
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMarkedSettingsTableIsUploadedByTheNextSync() {
        AppTestSupport.logIn(EMAIL, PASSWORD);
        SAFactory factory = SAFactory.getInstance();
        // Marks the settings table as failed. Before the next sync, the server holds no settings
        // for the account.
        factory.getSyncStateAdapter().markTableAsUpdateFailed(storage.getSettingsTableName());
        assertNull(server.getSettings(EMAIL));
        factory.getSyncServiceHelper().startSync();
        // The count goes from 1 after login to 2, which marks the end of this sync.
        waitFor(() -> storage.getSyncCount() == 2);
        assertTrue(server.getSettings(EMAIL).has("use_sync_keys_and_passwords"));
        // The failed mark is expected to be cleared once the upload succeeds.
        assertFalse(factory.getSyncStateAdapter().isTableUpdateFailed(storage.getSettingsTableName()));
    }
}
