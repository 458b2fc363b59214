/*
 * Tests the user profile screen after a real login against the local ApiServer. It covers plans,
 * two-factor, username change, email verification and logout, sync and reload, billing, and links.
 * open keeps both the controller and its activity, and registers counter with the sync helper so
 * that results counts every sync callback. sync clicks Sync now and waits for that count to rise.
 * The short helpers find views by id in the current activity, and dialog and press act on the
 * newest AlertDialog Robolectric recorded.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.server.auditor.ssh.client.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.MainActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.stubs.ApiServer;
import com.server.auditor.ssh.client.stubs.BillingStore;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserProfileFragmentTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private ApiServer server;
    private ActivityController<MainActivity> main;
    private Activity a;
    private int results;
    /**
     * Every sync callback increments results whatever its code, so tests wait for a change rather
     * than a fixed value.
     */
    private final SyncCallbackResultReceiver counter = (code, data) -> results++;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Emptying purchases keeps a purchase made in one test from carrying into the next.
        BillingStore.getInstance().setPurchases(List.of());
        waitFor(() -> true); // the store outlives the test: deliver its reset now
    }

    private void open() {
        main = logIn(EMAIL, PASSWORD);
        a = main.get();
        // Lets the work posted by login settle before counter is registered.
        waitFor(() -> true);
        SAFactory.getInstance().getSyncServiceHelper().register(counter);
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private String t(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private boolean shown(int id) {
        // isShown is false when the view or any of its ancestors isn't visible.
        return v(id).isShown();
    }

    private void click(int id) {
        v(id).performClick();
        // Each click flushes the main looper so its effects are in place for the next assertion.
        waitFor(() -> true);
    }

    private void sync() {
        int n = results;
        click(R.id.sync_now_layout);
        waitFor(() -> results > n);
    }

    private void plan(String plan, boolean trial, long end) {
        // The plan starts ten days ago and ends at the caller's time; the sync then loads it into
        // the app.
        server.setPlan(EMAIL, plan, trial, System.currentTimeMillis() - 10 * DAY, end, false);
        sync();
    }

    private String started() {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Strips the package, so com.x.ExpiredActivity becomes ExpiredActivity. Returns null when
        // nothing was started.
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private AlertDialog dialog() {
        // This is the latest dialog shown anywhere, so once one dialog opens another, it points to
        // the new one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press() {
        dialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static String err(MaterialEditText field) {
        // Returns "" when there is no error, so tests compare with "" rather than null.
        return field.getError() == null ? "" : field.getError().toString();
    }

    private void seesAccountPage(int id) {
        click(id);
        assertTrue(dialog().isShowing());
        // The message must be the account page address followed by the user's email.
        assertEquals("https://account.example/?email=" + EMAIL, shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
    }

    @Test
    public void eachPlanShowsItsTextsAndBar() {
        server.setTeam(EMAIL, "Acme", "Ann Owner", "Max Manager", null, null, null);
        open();
        assertEquals("Free", t(R.id.premium_title));
        assertTrue(shown(R.id.buy_subscription_layout));
        assertFalse(shown(R.id.subscription_progress_bar));
        // on is 20 days and one hour ahead, so "20 days left" survives the time a sync takes; off
        // ended a day ago. From a start ten days back, 481 of the 721 hours remain, about 66.7%,
        // and rows with a bar expect progress 66.
        long now = System.currentTimeMillis(), on = now + 20 * DAY + 3_600_000, off = now - DAY;
        // plan, trial, end, title, a text shown, bar's progress (-1: no bar), screen opened, restore shown
        Object[][] rows = {
                {"premium", false, on, "Premium", "20 days left", 66, null, false},
                {"premium", true, on, "Premium", "20 days left", 66, null, true},
                {"trial", false, on, "Premium trial", "20 days left", 66, null, true},
                {"trial", false, off, "Premium trial", "Expired", null, "ExpiredActivity", true},
                {"trial", false, off, "Premium trial", "Expired", null, null, true},
                {"teacher", false, on, "Teacher", "Teacher plan is active", -1, null, false},
                {"teacher", false, off, "Teacher", "Teacher plan has expired", -1, null, true},
                {"student", false, on, "Student", "Student plan is active", -1, null, false},
                {"student", false, off, "Student", "Student plan has expired", -1, null, true},
                {"team_owner", false, on, "Team Acme", "20 days left", 66, null, false},
                {"team_owner", false, off, "Team Acme", "Expired", null, null, false},
                {"team_member", false, on, "Team Acme", "Your team is managed by Max Manager", -1, null, false},
                {"team_trial", false, on, "Team trial: Acme", "20 days left", 66, null, true},
                {"team_trial", false, off, "Team trial: Acme", "Access is suspended until Ann Owner chooses a plan",
                        null, null, true}};
        // Rows run in order on one session, and each one syncs. The two expired-trial rows differ
        // only in the started screen: the expired screen is expected on the first sync only.
        for (Object[] r : rows) {
            plan((String) r[0], (Boolean) r[1], (Long) r[2]);
            String at = r[0] + " " + r[1] + " " + r[2];
            assertEquals(at, r[3], t(R.id.premium_title));
            assertTrue(at, visibleTexts(v(R.id.main_container)).contains(r[4]));
            // A null in the bar column skips the bar check entirely.
            if (r[5] != null) {
                assertEquals(at, (int) r[5] >= 0, shown(R.id.subscription_progress_bar));
                if ((int) r[5] >= 0) {
                    assertEquals(at, r[5], ((ProgressBar) v(R.id.subscription_progress_bar)).getProgress());
                }
            }
            // Every plan row, expired or not, must hide the buy section.
            assertFalse(at, shown(R.id.buy_subscription_layout));
            assertEquals(at, r[6], started());
            assertEquals(at, r[7], shown(R.id.restore_subscription));
        }
        // After the last row, an expired team trial, the manage button must open the trial-expired
        // screen.
        click(R.id.manage_team_plan_button);
        assertEquals("TermiusTrialExpiredActivity", started());
    }

    @Test
    public void twoFactorIsEnabledAndDisabledWithPasswordAndCode() {
        open();
        assertEquals("Disabled", t(R.id.user_2fa_status));
        // The same flow runs twice: the first pass must end Enabled and the second Disabled.
        for (String state : new String[] {"Enabled", "Disabled"}) {
            click(R.id.user_2fa_layout_item);
            AlertDialog passwordDialog = dialog();
            MaterialEditText password = passwordDialog.findViewById(R.id.editTextRequestPasswordDialog);
            // The empty-password error is asserted straight after press, while the wrong-password
            // error is waited for.
            press();
            assertEquals("Enter the password", err(password));
            password.setText("wrong");
            press();
            waitFor(() -> err(password).equals("Wrong password"));
            password.setText(PASSWORD);
            press();
            // Comparing references detects that the next step's dialog has replaced the password
            // dialog.
            waitFor(() -> dialog() != passwordDialog);
            assertFalse(passwordDialog.isShowing());
            if (state.equals("Enabled")) {
                // When enabling, the shown message must contain the server's secret for the
                // account.
                assertTrue(shadowOf(dialog()).getMessage().toString().contains(server.getTwoFactorSecret(EMAIL)));
            }
            press();
            EditText code = dialog().findViewById(R.id.two_factor_code);
            code.setText("12345");
            press();
            waitFor(() -> visibleTexts(dialog().getWindow().getDecorView()).contains("Invalid code"));
            // A code from ApiServer.totp for the current time, after "12345" was refused.
            code.setText(ApiServer.totp(server.getTwoFactorSecret(EMAIL), System.currentTimeMillis()));
            press();
            waitFor(() -> state.equals(t(R.id.user_2fa_status)));
            assertFalse(dialog().isShowing());
        }
    }

    @Test
    public void usernameChangeShowsErrorsThenTheNewName() {
        open();
        click(R.id.buttonChangeUsername);
        MaterialEditText email = dialog().findViewById(R.id.emailEditTextDialog);
        MaterialEditText password = dialog().findViewById(R.id.passwordEditTextDialog);
        // The dialog opens with the current email already filled in.
        assertEquals(EMAIL, email.getText().toString());
        email.setText("not an email");
        password.setText(PASSWORD);
        press();
        // Asserted without waiting, and the dialog must stay open.
        assertEquals("Incorrect email format", err(email));
        assertTrue(dialog().isShowing());
        // Each row holds the email, the password, the expected email error and the expected
        // password error; "" means no error on that field.
        String[][] refused = {{"taken@example.com", PASSWORD, "This username is already taken", ""},
                {"new@example.com", "nope", "", "Wrong password"}};
        for (String[] r : refused) {
            email.setText(r[0]);
            password.setText(r[1]);
            // Errors are cleared before each press so the wait only sees the new ones.
            email.setError(null);
            password.setError(null);
            press();
            waitFor(() -> err(email).equals(r[2]) && err(password).equals(r[3]));
            assertTrue(dialog().isShowing());
        }
        email.setText("new@example.com");
        password.setText(PASSWORD);
        press();
        waitFor(() -> "Username changed".equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.buttonChangeUsername);
        // Reopening the dialog must show the new email as the prefilled value.
        assertEquals("new@example.com", ((EditText) dialog().findViewById(R.id.emailEditTextDialog)).getText().toString());
    }

    @Test
    public void verifyEmailThenLogOut() {
        open();
        assertEquals("Not verified", t(R.id.verifyEmail));
        click(R.id.verifyEmailLayout);
        // Confirming the dialog must disable the row and send exactly one request to the server.
        press();
        waitFor(() -> !v(R.id.verifyEmailLayout).isEnabled());
        assertEquals(1, server.getVerifyEmailRequests(EMAIL));
        // After 9 s of looper time the row is still disabled, and one more second enables it
        // again. So the cooldown must end between 9 and 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(v(R.id.verifyEmailLayout).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(v(R.id.verifyEmailLayout).isEnabled());
        server.setEmailVerified(EMAIL, true);
        sync();
        // The verified text is read after a pause and resume; the row then stays disabled.
        main.pause().resume();
        assertEquals("Verified", t(R.id.verifyEmail));
        assertFalse(v(R.id.verifyEmailLayout).isEnabled());

        // While a table is marked unsynced, logout must open the unsynced-logout screen. After a
        // sync clears the mark, logout asks through a dialog, and confirming it finishes the
        // activity and opens the start screen.
        SAFactory.getInstance().getSyncStateAdapter().markTableAsUpdateFailed("settings");
        click(R.id.buttonLogout);
        assertEquals("UnsyncedLogoutActivity", started());
        sync();
        click(R.id.buttonLogout);
        assertNull(started());
        press();
        waitFor(a::isFinishing);
        assertEquals("StartActivity", started());
        assertFalse(TermiusStorage.getInstance().isLoggedIn());
    }

    @Test
    public void syncNowAndReloadUpdateTheDateAndControls() {
        open();
        TextView date = (TextView) v(R.id.syncTimeTextView);
        // Blanked first, so a non-empty date later proves a new write.
        date.setText("");
        v(R.id.sync_now_layout).performClick();
        // Read straight after the click, before the looper runs, to catch the control disabled
        // during the sync.
        assertFalse(v(R.id.sync_now_layout).isEnabled());
        waitFor(() -> date.length() > 0);
        assertEquals(TermiusStorage.getInstance().getPreferences().getString(TermiusStorage.LAST_SYNC_DATETIME, ""),
                date.getText().toString());
        assertTrue(v(R.id.sync_now_layout).isEnabled());
        // The login sync plus this one make 2.
        assertEquals(2, TermiusStorage.getInstance().getSyncCount());
        date.setText("");
        click(R.id.reload_button);
        ((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
        int n = results;
        press();
        waitFor(() -> results > n);
        assertTrue(date.length() > 0);
        assertEquals(1, TermiusStorage.getInstance().getSyncCount());
        assertTrue(v(R.id.reload_button).isEnabled() && v(R.id.sync_now_layout).isEnabled());
        assertEquals("Free", t(R.id.premium_title));
    }

    @Test
    public void pricesBuyingRestoreAndAPurchase() {
        open();
        assertEquals("$9.99", t(R.id.monthly_price_value_title));
        assertEquals("$99.00", t(R.id.yearly_price_value_title));
        // Twelve months at 9.99 cost 119.88; against 99.00 that saves 20.88, about 17.4%, and the
        // label must read 17%.
        assertEquals("Save 17%", t(R.id.save_title));
        for (int id : new int[] {R.id.monthly_subscription_button, R.id.yearly_subscription_button}) {
            v(id).performClick();
            // Restore is disabled while a purchase flow runs and enabled again once it ends. The
            // buy section stays because nothing was bought.
            assertFalse(v(R.id.restore_subscription).isEnabled());
            waitFor(() -> v(R.id.restore_subscription).isEnabled());
            assertTrue(shown(R.id.buy_subscription_layout));
        }
        click(R.id.restore_subscription);
        assertTrue(visibleTexts(a.getWindow().getDecorView()).contains("No subscription found"));
        // Setting purchases on the store must hide the buy section without any sync.
        BillingStore.getInstance().setPurchases(List.of("monthly_v5_9.99"));
        waitFor(() -> !shown(R.id.buy_subscription_layout));
        // With a premium trial on the server, restore must report an existing subscription.
        plan("premium", true, System.currentTimeMillis() + DAY);
        click(R.id.restore_subscription);
        assertTrue(visibleTexts(a.getWindow().getDecorView()).contains("You already have a subscription"));
    }

    @Test
    public void linksOpenTheirScreens() {
        open();
        click(R.id.importAWSLinLay);
        assertEquals("OnboardingActivity", started());
        click(R.id.buttonChangePassword);
        assertEquals("ChangePasswordActivity", started());
        seesAccountPage(R.id.link_to_account);
        server.setTeam(EMAIL, "Acme", "Ann Owner", "Max Manager", null, null, null);
        // The team owner plan shows the manage link for the team subscription; the team trial
        // later shows the manage plan button.
        plan("team_owner", false, System.currentTimeMillis() + 20 * DAY);
        seesAccountPage(R.id.team_subscription_manage_link);
        click(R.id.importDigitalOceanLinLay);
        // This link's intent also carries an action, so the test reads the whole intent rather
        // than calling started.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("action_do", next.getAction());
        assertEquals("CloudServersActivity", next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        plan("team_trial", false, System.currentTimeMillis() + 20 * DAY);
        seesAccountPage(R.id.manage_team_plan_button);
    }
}
