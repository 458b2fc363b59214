/*
 * Adds team-members screen commands to BaseTeamMembersView for Moxy. AddToEndSingle methods are
 * kept and replayed to a view that reattaches. OneExecution ones, such as opening a page or
 * dialog, run once.
 */
package com.server.auditor.ssh.client.teammembers;

import moxy.viewstate.strategy.alias.AddToEndSingle;
import moxy.viewstate.strategy.alias.OneExecution;

public interface TeamMembersView extends BaseTeamMembersView {

    @AddToEndSingle
    void applyFormattingForTextViews();

    @AddToEndSingle
    void initButtons();

    @AddToEndSingle
    void initViewsWithoutMembersAndSharedGroups();

    @OneExecution
    void showCouldNotOpenDialog(String url);

    @OneExecution
    void openAccountManagementPage(String url);

    @OneExecution
    void sendGetMoreTimeRequest();

    @OneExecution
    void showAccountScreen();

    @OneExecution
    void showStayPremiumDialog();

    @OneExecution
    void showClientNotFoundDialog();

    @OneExecution
    void closeExpiredTeamTrialScreen();
}
