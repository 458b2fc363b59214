/*
 * Robolectric test for the settings screen after login. It checks the status texts and the
 * key-syncing switch as two-factor, local password, biometric and sync change, and turns key
 * syncing on and syncs it to the test API server. states() reopens the settings screen each time,
 * so every read reflects the current stored state.
 */
package com.server.auditor.ssh.client.settings;

import static com.server.auditor.ssh.client.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.server.auditor.ssh.client.MainActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.stubs.ApiServer;
import com.server.auditor.ssh.client.synchronization.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private ApiServer server;
    private MainActivity main;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the texts of two-factor, local password, biometric, account setup, password sync and
     * sync count, space-separated, followed by the key-sync switch state.
     */
    private String states() {
        main.findViewById(R.id.nav_settings).performClick();
        waitFor(() -> main.findViewById(R.id.settings_sync_keys) != null);
        StringBuilder states = new StringBuilder();
        for (int id : new int[] {R.id.settings_two_factor, R.id.settings_local_password, R.id.settings_biometric,
                R.id.settings_account_setup, R.id.settings_password_sync, R.id.settings_sync_count}) {
            states.append(text(id)).append(' ');
        }
        return states + String.valueOf(((CompoundButton) main.findViewById(R.id.settings_sync_keys)).isChecked());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean syncing() {
        return main.findViewById(R.id.settings_sync_progress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsStatesAndTurnsKeySyncingOn() throws Exception {
        server = startServer();
        main = logIn(EMAIL, PASSWORD).get();
        TermiusStorage storage = TermiusStorage.getInstance();
        SAFactory app = SAFactory.getInstance();
        // Right after login only account setup is on and one sync has run. The switch starts
        // checked, so the click below turns it off and the next states ends in false.
        assertEquals("Disabled Off Off On Off 1 true", states());
        assertEquals(storage.getPreferences().getString("last_sync_datetime", null), text(R.id.settings_last_sync));
        main.findViewById(R.id.settings_sync_keys).performClick();

        AccountManager account = app.accountManager();
        // Turns on two-factor with a code computed from the returned secret and the current time.
        String secret = account.startTwoFactor(PASSWORD).getString("secret");
        account.confirmTwoFactor(ApiServer.totp(secret, System.currentTimeMillis()));
        storage.getPreferences().edit().putBoolean("local_password_enabled", true)
                .putBoolean("biometric_enabled", true).commit();
        app.getSyncServiceHelper().startSync();
        // The second sync finishing is what makes all the new states show on the screen.
        waitFor(() -> storage.getSyncCount() == 2);
        assertEquals("Enabled On On On On 2 false", states());
        waitFor(() -> !syncing());

        // An old value is planted so the test can see the label refresh after the next sync.
        storage.getPreferences().edit().putString("last_sync_datetime", "old").commit();
        // The lock is held until the progress indicator is seen, so the sync cannot finish before
        // it is observed.
        synchronized (server) {
            app.getSyncServiceHelper().startSync();
            waitFor(this::syncing);
        }
        waitFor(() -> !syncing() && text(R.id.settings_sync_count).equals("3"));
        assertNotEquals("old", text(R.id.settings_last_sync));
        assertEquals(storage.getPreferences().getString("last_sync_datetime", null), text(R.id.settings_last_sync));

        // Turns key syncing back on. The value is stored locally and the settings table is marked
        // as a failed update, and the server has no settings until the next sync uploads them.
        main.findViewById(R.id.settings_sync_keys).performClick();
        assertTrue(storage.getInsensitiveKeyValueRepository().getBoolean("use_sync_keys_and_passwords", false));
        assertTrue(app.getSettingsAdapter().getSettings().getBoolean("use_sync_keys_and_passwords"));
        assertTrue(app.getSyncStateAdapter().isTableUpdateFailed("settings"));
        assertNull(server.getSettings(EMAIL));
        app.getSyncServiceHelper().startSync();
        waitFor(() -> !app.getSyncStateAdapter().isTableUpdateFailed("settings"));
        assertTrue(server.getSettings(EMAIL).getBoolean("use_sync_keys_and_passwords"));
    }
}
