/*
 * Ended team trial screen, a passive view of TeamMembersPresenter: the presenter decides what to
 * show and calls back the view methods, which only toggle visibility, fill lists, set text or
 * start intents. The presenter is kept across configuration changes through the non-configuration
 * instance, so loads in progress are not repeated after a rotation. The buttons only forward their
 * clicks to the presenter, and the presenter calls back the methods that open the browser, the
 * mail draft, the main screen or close this screen.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.MainActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupListItem;
import com.server.auditor.ssh.client.teammembers.TeamMembersPresenter;
import com.server.auditor.ssh.client.teammembers.TeamMembersView;

import java.util.List;

/**
 * The screen of an ended team trial: the team's members and shared groups, and the ways on.
 */
public class TermiusTrialExpiredActivity extends SshBaseFragmentActivity implements TeamMembersView {
    /**
     * Recipient of the get-more-time mail draft.
     */
    public static final String SUPPORT_EMAIL = "support@example.com";

    /**
     * Shared with the next instance of this activity after a configuration change, and destroyed
     * only when the activity finishes for good.
     */
    private TeamMembersPresenter presenter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, TermiusTrialExpiredActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_trial_expired_activity);
        // Returns the presenter retained by the previous instance, or null on a first start.
        presenter = (TeamMembersPresenter) getLastCustomNonConfigurationInstance();
        if (presenter == null) {
            presenter = new TeamMembersPresenter();
        }
        presenter.attachView(this);
    }

    /** The presenter outlives a recreation, so the new view gets its queued commands. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return presenter;
    }

    @Override
    protected void onDestroy() {
        // The view is detached on every destroy, but presenter.onDestroy runs only when the
        // activity is not being recreated, so the retained presenter survives rotations.
        presenter.detachView(this);
        presenter.destroyView(this);
        if (!isChangingConfigurations()) {
            presenter.onDestroy();
        }
        super.onDestroy();
    }

    private void setVisible(int id, boolean visible) {
        // Precondition: the id must exist in the layout, or this throws NullPointerException.
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * For example, a members error "A" followed by a groups error "B" shows "A\nB". The same error
     * reported twice is also shown twice.
     */
    private void showError(int textResId) {
        TextView error = findViewById(R.id.team_error);
        // the members' and the groups' errors share this line: the later one is added below
        error.setText(error.getVisibility() == View.VISIBLE ? error.getText() + "\n" + getString(textResId)
                : getString(textResId));
        error.setVisibility(View.VISIBLE);
    }

    private void fillList(int id, List<String> texts) {
        LinearLayout list = findViewById(id);
        // Clearing first makes every update replace the rows instead of adding to them.
        list.removeAllViews();
        for (String text : texts) {
            TextView row = new TextView(this);
            row.setText(text);
            row.setPadding(0, 8, 0, 8);
            list.addView(row);
        }
        // Shown even when texts is empty, which leaves an empty list visible.
        list.setVisibility(View.VISIBLE);
    }

    @Override
    public void initViews() {
        ((TextView) findViewById(R.id.team_trial_expired_title)).setText(R.string.team_trial_account_screen_expired_title);
    }

    @Override
    public void initButtons() {
        // Every button only forwards the click; the presenter decides which view method follows.
        findViewById(R.id.manage_account_button).setOnClickListener(v -> presenter.onManageAccountClicked());
        findViewById(R.id.get_more_time_button).setOnClickListener(v -> presenter.onGetMoreTimeClicked());
        findViewById(R.id.stay_premium_button).setOnClickListener(v -> presenter.onStayPremiumClicked());
        findViewById(R.id.account_button).setOnClickListener(v -> presenter.onAccountClicked());
        findViewById(R.id.close_button).setOnClickListener(v -> presenter.onCloseClicked());
    }

    @Override
    public void applyFormattingForTextViews() {
        ((TextView) findViewById(R.id.team_trial_expired_message)).setText(R.string.team_trial_expired_message);
    }

    @Override
    public void initViewsWithoutMembersAndSharedGroups() {
        ((TextView) findViewById(R.id.team_trial_expired_message)).setText(R.string.team_trial_expired_no_members_message);
    }

    @Override
    public void showMembersProgress() {
        setVisible(R.id.members_progress, true);
    }

    @Override
    public void hideMembersProgress() {
        setVisible(R.id.members_progress, false);
    }

    @Override
    public void showGroupProgress() {
        setVisible(R.id.groups_progress, true);
    }

    @Override
    public void hideGroupProgress() {
        setVisible(R.id.groups_progress, false);
    }

    @Override
    public void updateMembersList(List<TeamMemberItem> members) {
        // Only usernames are shown; the items themselves are not kept.
        fillList(R.id.members_list, members.stream().map(TeamMemberItem::getUsername).collect(java.util.stream.Collectors.toList()));
    }

    @Override
    public void updateGroupsList(List<GroupListItem> groups) {
        fillList(R.id.groups_list, groups.stream().map(GroupListItem::getLabel).collect(java.util.stream.Collectors.toList()));
    }

    @Override
    public void hideMembersList() {
        setVisible(R.id.members_list, false);
    }

    @Override
    public void hideGroupsList() {
        setVisible(R.id.groups_list, false);
    }

    @Override
    public void hideMembersSubtitle() {
        setVisible(R.id.members_subtitle, false);
    }

    @Override
    public void hideGroupsSubtitle() {
        setVisible(R.id.groups_subtitle, false);
    }

    @Override
    public void showMembersError() {
        showError(R.string.team_members_error);
    }

    @Override
    public void showGroupError() {
        showError(R.string.team_groups_error);
    }

    @Override
    public void showMembersNetworkError() {
        showError(R.string.team_members_network_error);
    }

    @Override
    public void showGroupsNetworkError() {
        showError(R.string.team_groups_network_error);
    }

    @Override
    public void openAccountManagementPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Without an app that can handle the URL, the dialog shows it as text.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showCouldNotOpenDialog(url);
        }
    }

    @Override
    public void showCouldNotOpenDialog(String url) {
        new AlertDialog.Builder(this).setTitle(R.string.message_could_not_open_browser)
                .setMessage(url).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void sendGetMoreTimeRequest() {
        // A mail draft with a preset subject; if no mail app is installed, a dialog explains why
        // nothing opened.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.get_more_time_subject));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showClientNotFoundDialog();
        }
    }

    @Override
    public void showClientNotFoundDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.email_client_not_found)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void showStayPremiumDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.stay_premium_title)
                .setMessage(R.string.stay_premium_message).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void showAccountScreen() {
        // Starts the main screen without finishing this one.
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void closeExpiredTeamTrialScreen() {
        finish();
    }
}
