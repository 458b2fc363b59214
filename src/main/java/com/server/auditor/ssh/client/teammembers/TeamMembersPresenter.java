/*
 * Drives the expired team trial screen: on first attach it sets the views up and loads the team's
 * members and shared groups in two parallel requests through the account manager. Each answer
 * fills its list or, when empty, hides the list and subtitle; an error picks a network or a
 * general message by exception type. A shared pending count and two empty flags switch the screen
 * to the layout without members and groups once both loads have succeeded empty. Button handlers
 * forward to view commands.
 */
package com.server.auditor.ssh.client.teammembers;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupListItem;
import com.server.auditor.ssh.client.navigation.TeamMemberItem;
import com.server.auditor.ssh.client.synchronization.AccountManager;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;

/**
 * The expired team trial screen: loads the team's members and shared groups and answers its
 * buttons. Its view state is TeamMembersViewState, found by Moxy through the provider class.
 */
public class TeamMembersPresenter extends MvpPresenter<TeamMembersView> {
    public static final String ACCOUNT_URL = "https://account.example/";

    /**
     * Set by each successful load and read only once both have finished.
     */
    private boolean membersEmpty;
    private boolean groupsEmpty;
    /**
     * Loads still outstanding; reset to 2 by load and touched only on the main thread, where
     * AccountManager delivers results, so it needs no lock.
     */
    private int pending;

    @Override
    protected void onFirstViewAttach() {
        getViewState().initViews();
        getViewState().initButtons();
        getViewState().applyFormattingForTextViews();
        load();
    }

    public void load() {
        AccountManager accountManager = SAFactory.getInstance().accountManager();
        pending = 2;
        getViewState().showMembersProgress();
        accountManager.call(accountManager::getTeamMembers, new AccountManager.Result<JSONArray>() {
            @Override
            public void onSuccess(JSONArray members) {
                List<TeamMemberItem> items = new ArrayList<>();
                for (int i = 0; i < members.length(); i++) {
                    // Only each member's username is kept; a missing one becomes an empty string
                    // through optString.
                    items.add(new TeamMemberItem(members.optJSONObject(i).optString("username")));
                }
                getViewState().hideMembersProgress();
                membersEmpty = items.isEmpty();
                if (membersEmpty) {
                    getViewState().hideMembersList();
                    getViewState().hideMembersSubtitle();
                } else {
                    getViewState().updateMembersList(items);
                }
                loaded();
            }

            @Override
            public void onError(Exception e) {
                getViewState().hideMembersProgress();
                // IOException covers timeouts and unreachable or non-JSON replies; ApiException
                // and JSONException fall to the general error.
                if (e instanceof IOException) {
                    getViewState().showMembersNetworkError();
                } else {
                    getViewState().showMembersError();
                }
            }
        });
        getViewState().showGroupProgress();
        accountManager.call(accountManager::getSharedGroups, new AccountManager.Result<JSONArray>() {
            @Override
            public void onSuccess(JSONArray groups) {
                List<GroupListItem> items = new ArrayList<>();
                for (int i = 0; i < groups.length(); i++) {
                    items.add(new GroupListItem(groups.optJSONObject(i).optString("label")));
                }
                getViewState().hideGroupProgress();
                groupsEmpty = items.isEmpty();
                if (groupsEmpty) {
                    getViewState().hideGroupsList();
                    getViewState().hideGroupsSubtitle();
                } else {
                    getViewState().updateGroupsList(items);
                }
                loaded();
            }

            @Override
            public void onError(Exception e) {
                getViewState().hideGroupProgress();
                if (e instanceof IOException) {
                    getViewState().showGroupsNetworkError();
                } else {
                    getViewState().showGroupError();
                }
            }
        });
    }

    private void loaded() {
        // An error skips loaded, so the count stays above zero and the empty layout is not
        // applied. Example: members empty, then groups with three entries, takes pending from 2 to
        // 1 to 0, but groupsEmpty is false, so nothing changes.
        if (--pending == 0 && membersEmpty && groupsEmpty) {
            getViewState().initViewsWithoutMembersAndSharedGroups();
        }
    }

    public void onManageAccountClicked() {
        // Without a stored key the username is an empty string, passed with ACCOUNT_URL as the
        // resource's format arguments.
        String username = TermiusStorage.getInstance().getApiKey() == null ? ""
                : TermiusStorage.getInstance().getApiKey().getUsername();
        getViewState().openAccountManagementPage(TermiusApplication.getAppContext()
                .getString(R.string.billing_address_with_email, ACCOUNT_URL, username));
    }

    public void onGetMoreTimeClicked() {
        getViewState().sendGetMoreTimeRequest();
    }

    public void onStayPremiumClicked() {
        getViewState().showStayPremiumDialog();
    }

    public void onAccountClicked() {
        getViewState().showAccountScreen();
    }

    public void onCloseClicked() {
        getViewState().closeExpiredTeamTrialScreen();
    }
}
