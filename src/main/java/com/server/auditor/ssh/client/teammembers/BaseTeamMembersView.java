/*
 * Declares the commands the team members screen takes for its two lists, their progress
 * indicators, subtitles and error messages.
 */
package com.server.auditor.ssh.client.teammembers;

import com.server.auditor.ssh.client.fragments.hostngroups.GroupListItem;
import com.server.auditor.ssh.client.navigation.TeamMemberItem;

import java.util.List;

import moxy.MvpView;
import moxy.viewstate.strategy.alias.AddToEndSingle;
import moxy.viewstate.strategy.alias.OneExecution;

/**
 * The team lists' part of the view; the strategies match TeamMembersViewState's commands.
 */
public interface BaseTeamMembersView extends MvpView {

    /**
     * With Moxy's AddToEndSingle only the latest call of each command is kept and replayed when a
     * view reattaches, e.g. after rotation.
     */
    @AddToEndSingle
    void initViews();

    @AddToEndSingle
    void showMembersProgress();

    @AddToEndSingle
    void hideMembersProgress();

    @AddToEndSingle
    void showGroupProgress();

    @AddToEndSingle
    void hideGroupProgress();

    @AddToEndSingle
    void updateMembersList(List<TeamMemberItem> members);

    @AddToEndSingle
    void updateGroupsList(List<GroupListItem> groups);

    @AddToEndSingle
    void hideMembersList();

    @AddToEndSingle
    void hideGroupsList();

    @AddToEndSingle
    void hideMembersSubtitle();

    @AddToEndSingle
    void hideGroupsSubtitle();

    @AddToEndSingle
    void showMembersError();

    @AddToEndSingle
    void showGroupError();

    /**
     * OneExecution commands reach the current view once and are not replayed, so a network error
     * message is not shown again on reattach.
     */
    @OneExecution
    void showMembersNetworkError();

    @OneExecution
    void showGroupsNetworkError();
}
