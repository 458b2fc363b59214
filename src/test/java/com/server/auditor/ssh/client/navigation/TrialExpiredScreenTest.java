/*
 * Robolectric tests for the screen shown when a team trial has expired, opened from the main
 * activity's manage-team-plan button. They check the team member and group lists loaded from the
 * test API server and what each button does. They also check that calls made on the retained
 * presenter while no view is attached reach the next view exactly once. Each test starts the
 * server and logs in first, and stops the server afterwards.
 */
package com.server.auditor.ssh.client.navigation;

import static com.server.auditor.ssh.client.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.MainActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.stubs.ApiServer;
import com.server.auditor.ssh.client.teammembers.TeamMembersPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrialExpiredScreenTest {
    private ApiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        long now = System.currentTimeMillis();
        // Sets up a team_trial plan whose two timestamps both lie before now: about 9,000,000
        // seconds and 100,000 seconds earlier.
        server.setPlan(EMAIL, "team_trial", false, now - 9_000_000_000L, now - 100_000_000L, false);
        team(List.of("al@example.com"), List.of("Prod"));
        main = logIn(EMAIL, PASSWORD).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Replaces the team's member emails and group names on the server; screens opened after the
     * call load the new lists.
     */
    private void team(List<String> members, List<String> groups) {
        server.setTeam(EMAIL, "Ops", "Olga", "Olga", members, groups, null);
    }

    private ActivityController<TermiusTrialExpiredActivity> open() {
        main.findViewById(R.id.manage_team_plan_button).performClick();
        // A condition that always holds, passed so waitFor lets pending work run before the
        // started intent is read.
        waitFor(() -> true);
        return Robolectric.buildActivity(TermiusTrialExpiredActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static List<String> texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    /**
     * Message of the most recent alert dialog, read after each button click.
     */
    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Waits until the single error view shows both messages, the members one and the groups one.
     */
    private static void waitForErrors(Activity a, int one, int other) {
        TextView error = a.findViewById(R.id.team_error);
        waitFor(() -> error.getText().toString().contains(a.getString(one))
                && error.getText().toString().contains(a.getString(other)));
    }

    @Test
    public void listsTeamAnswersButtonsAndReplaysToANewView() {
        ActivityController<TermiusTrialExpiredActivity> c;
        // The server lock is held while the screen opens, and both progress indicators are
        // expected to be showing before it is released.
        synchronized (server) {
            c = open();
            assertTrue(shown(c.get(), R.id.members_progress) && shown(c.get(), R.id.groups_progress));
        }
        Activity a = c.get();
        waitFor(() -> texts(a).contains("Prod") && texts(a).contains("al@example.com"));
        assertFalse(shown(a, R.id.members_progress) || shown(a, R.id.groups_progress));
        assertTrue(texts(a).contains(a.getString(R.string.team_trial_expired_message)));

        // Each button is expected to show its own dialog, checked in turn. Manage account shows
        // the account URL with the email; get more time shows email_client_not_found because no
        // mail app is present.
        a.findViewById(R.id.manage_account_button).performClick();
        assertEquals("https://account.example/?email=" + EMAIL, dialog());
        a.findViewById(R.id.get_more_time_button).performClick();
        assertEquals(a.getString(R.string.email_client_not_found), dialog());
        a.findViewById(R.id.stay_premium_button).performClick();
        assertEquals(a.getString(R.string.stay_premium_message), dialog());
        a.findViewById(R.id.account_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a call made while no view is attached reaches the next view once; the lists return without a reload
        TeamMembersPresenter presenter = (TeamMembersPresenter) c.get().onRetainCustomNonConfigurationInstance();
        // With the server stopped, any reload would fail. The unchanged list texts and dialog
        // count below show the lists came back from the presenter.
        server.stop();
        presenter.detachView(c.get());
        presenter.onCloseClicked();
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertFalse(a.isFinishing());
        // The close made while detached is delivered to the first new view only, so the second
        // recreate leaves the screen open.
        assertTrue(c.recreate().get().isFinishing());
        assertFalse(c.recreate().get().isFinishing());
        assertTrue(texts(c.get()).containsAll(List.of("al@example.com", "Prod")));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        c.get().findViewById(R.id.close_button).performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void emptyListsAndErrors() {
        // With no members but one group, the members list and subtitle are hidden and the usual
        // trial message shows.
        team(List.of(), List.of("Prod"));
        Activity a = open().get();
        waitFor(() -> texts(a).contains("Prod"));
        assertFalse(shown(a, R.id.members_list) || shown(a, R.id.members_subtitle));
        assertTrue(shown(a, R.id.groups_subtitle) && texts(a).contains(a.getString(R.string.team_trial_expired_message)));

        team(List.of(), List.of());
        Activity none = open().get();
        // With neither members nor groups, the no-members message is shown and both subtitles are
        // hidden.
        waitFor(() -> texts(none).contains(a.getString(R.string.team_trial_expired_no_members_message)));
        assertFalse(shown(none, R.id.members_subtitle) || shown(none, R.id.groups_subtitle));

        // A refusing server gives the plain error messages, and a stopped server gives the network
        // ones.
        server.refuseAll(true);
        waitForErrors(open().get(), R.string.team_members_error, R.string.team_groups_error);
        server.stop();
        waitForErrors(open().get(), R.string.team_members_network_error, R.string.team_groups_network_error);
    }
}
