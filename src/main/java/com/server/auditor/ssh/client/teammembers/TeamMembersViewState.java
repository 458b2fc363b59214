/*
 * Records and forwards every call made on TeamMembersView, so a presenter can call the view
 * whether or not one is attached. Each method wraps its call in a ViewCommand, passes it through
 * the viewCommands queue, then invokes every attached view. The queue keeps the commands and
 * replays them on the next attach, as each command's strategy decides. Command classes are paired
 * with methods one to one. A new view method therefore needs both a command class and a forwarding
 * method here.
 */
package com.server.auditor.ssh.client.teammembers;

import com.server.auditor.ssh.client.fragments.hostngroups.GroupListItem;
import com.server.auditor.ssh.client.navigation.TeamMemberItem;

import java.util.List;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

/**
 * Implements the view interface itself, so the presenter holds this object in place of the real
 * view, and Moxy reads the state kept here when a view attaches.
 */
public class TeamMembersViewState extends MvpViewState<TeamMembersView> implements TeamMembersView {

    /**
     * Each nested command captures a single view call: the tag and strategy go to the ViewCommand
     * constructor, and apply replays the call on one given view.
     */
    public class ShowNetworkErrorDuringTeamMembersFetchingCommand extends ViewCommand<TeamMembersView> {

        ShowNetworkErrorDuringTeamMembersFetchingCommand() {
            // The tag is not the method name it calls (showMembersNetworkError). A lookup by tag
            // has to use this string.
            super("showNetworkErrorDuringTeamMembersFetching", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showMembersNetworkError();
        }
    }

    /**
     * With OneExecutionStateStrategy, the error is shown once and then dropped from the queue, so
     * a view that reattaches later does not show it again.
     */
    public class ShowGroupsNetworkErrorCommand extends ViewCommand<TeamMembersView> {

        ShowGroupsNetworkErrorCommand() {
            // As with the members error, the tag string differs from the view method,
            // showGroupsNetworkError.
            super("showNetworkErrorDuringGroupsFetching", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showGroupsNetworkError();
        }
    }

    /**
     * AddToEndSingleStrategy removes an earlier queued command of the same class before adding
     * this one. Hiding the list twice therefore leaves a single entry to replay.
     */
    public class HideGroupsListCommand extends ViewCommand<TeamMembersView> {

        HideGroupsListCommand() {
            super("hideGroupsList", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.hideGroupsList();
        }
    }

    public class HideMembersListCommand extends ViewCommand<TeamMembersView> {

        HideMembersListCommand() {
            super("hideMembersList", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.hideMembersList();
        }
    }

    public class HideMembersSubtitleCommand extends ViewCommand<TeamMembersView> {

        HideMembersSubtitleCommand() {
            super("hideMembersSubtitle", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.hideMembersSubtitle();
        }
    }

    public class HideGroupsSubtitleCommand extends ViewCommand<TeamMembersView> {

        HideGroupsSubtitleCommand() {
            super("hideGroupsSubtitle", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.hideGroupsSubtitle();
        }
    }

    /**
     * Only the newest list survives in the queue: after updateMembersList(A) then
     * updateMembersList(B), a reattaching view receives B alone.
     */
    public class UpdateMembersListCommand extends ViewCommand<TeamMembersView> {

        public final List<TeamMemberItem> members;

        UpdateMembersListCommand(List<TeamMemberItem> members) {
            super("updateMembersList", AddToEndSingleStrategy.class);
            // The list reference is stored as passed, not copied, so later changes to that same
            // list object show up when the command is replayed.
            this.members = members;
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.updateMembersList(members);
        }
    }

    /**
     * Same replacement rule as the members list: a reattached view gets only the last groups list
     * sent.
     */
    public class UpdateGroupsListCommand extends ViewCommand<TeamMembersView> {

        public final List<GroupListItem> groups;

        UpdateGroupsListCommand(List<GroupListItem> groups) {
            super("updateGroupsList", AddToEndSingleStrategy.class);
            this.groups = groups;
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.updateGroupsList(groups);
        }
    }

    /**
     * Show and hide progress are separate classes, so neither replaces the other in the queue.
     * After show then hide, both stay and replay in that order, leaving the spinner hidden.
     */
    public class HideGroupProgressCommand extends ViewCommand<TeamMembersView> {

        HideGroupProgressCommand() {
            super("hideGroupProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.hideGroupProgress();
        }
    }

    /**
     * Kept alongside any hide command in the queue. Only a later show of this same class replaces
     * it.
     */
    public class ShowGroupProgressCommand extends ViewCommand<TeamMembersView> {

        ShowGroupProgressCommand() {
            super("showGroupProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showGroupProgress();
        }
    }

    /**
     * Replayed after any earlier show command for members progress, so the last call made decides
     * what a reattached view ends up displaying.
     */
    public class HideMembersProgressCommand extends ViewCommand<TeamMembersView> {

        HideMembersProgressCommand() {
            super("hideMembersProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.hideMembersProgress();
        }
    }

    /**
     * A second call removes the first queued copy and appends the new one at the end, moving it
     * after any hide command already queued.
     */
    public class ShowMembersProgressCommand extends ViewCommand<TeamMembersView> {

        ShowMembersProgressCommand() {
            super("showMembersProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showMembersProgress();
        }
    }

    /**
     * Stays in the queue, unlike the network error commands, so the group error reappears on each
     * reattach until a later command of this class replaces it.
     */
    public class ShowGroupErrorCommand extends ViewCommand<TeamMembersView> {

        ShowGroupErrorCommand() {
            super("showGroupError", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showGroupError();
        }
    }

    /**
     * Persistent like the group error: a view that is recreated shows the members error again.
     */
    public class ShowMembersErrorCommand extends ViewCommand<TeamMembersView> {

        ShowMembersErrorCommand() {
            super("showMembersError", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showMembersError();
        }
    }

    /**
     * One-shot: the request action is triggered once and is never repeated on reattach, so
     * returning to the screen does not send it again.
     */
    public class SendGetMoreTimeRequestCommand extends ViewCommand<TeamMembersView> {

        SendGetMoreTimeRequestCommand() {
            super("sendGetMoreTimeRequest", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.sendGetMoreTimeRequest();
        }
    }

    /**
     * One-shot, so a recreated view does not pop the dialog up a second time.
     */
    public class ShowStayPremiumDialogCommand extends ViewCommand<TeamMembersView> {

        ShowStayPremiumDialogCommand() {
            super("showStayPremiumDialog", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showStayPremiumDialog();
        }
    }

    /**
     * One-shot navigation, run once and then removed from the queue.
     */
    public class ShowAccountScreenCommand extends ViewCommand<TeamMembersView> {

        ShowAccountScreenCommand() {
            super("showAccountScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showAccountScreen();
        }
    }

    /**
     * One-shot dialog; it is not restored after a view is recreated.
     */
    public class ShowClientNotFoundDialogCommand extends ViewCommand<TeamMembersView> {

        ShowClientNotFoundDialogCommand() {
            super("showClientNotFoundDialog", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showClientNotFoundDialog();
        }
    }

    /**
     * One-shot, so a view attached later is not asked to close the screen again.
     */
    public class CloseExpiredTeamTrialScreenCommand extends ViewCommand<TeamMembersView> {

        CloseExpiredTeamTrialScreenCommand() {
            super("closeExpiredTeamTrialScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.closeExpiredTeamTrialScreen();
        }
    }

    /**
     * initViews comes from BaseTeamMembersView, not from TeamMembersView itself. Kept in the
     * queue, so each newly attached view is set up again.
     */
    public class InitViewsCommand extends ViewCommand<TeamMembersView> {

        InitViewsCommand() {
            super("initViews", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.initViews();
        }
    }

    /**
     * Carries the url to open; one-shot, so the page is opened once only.
     */
    public class OpenAccountManagementPageCommand extends ViewCommand<TeamMembersView> {

        public final String url;

        OpenAccountManagementPageCommand(String url) {
            super("openAccountManagementPage", OneExecutionStateStrategy.class);
            this.url = url;
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.openAccountManagementPage(url);
        }
    }

    public class ShowCouldNotOpenDialogCommand extends ViewCommand<TeamMembersView> {

        /**
         * Holds the text passed to showCouldNotOpenDialog. The view interface names that parameter
         * url.
         */
        public final String message;

        ShowCouldNotOpenDialogCommand(String message) {
            super("showCouldNotOpenDialog", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.showCouldNotOpenDialog(message);
        }
    }

    /**
     * Kept in the queue, so button setup is replayed on every new view.
     */
    public class InitButtonsCommand extends ViewCommand<TeamMembersView> {

        InitButtonsCommand() {
            super("initButtons", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.initButtons();
        }
    }

    /**
     * The tag matches the view method name applyFormattingForTextViews, not the class name.
     */
    public class ApplyFormattingCommand extends ViewCommand<TeamMembersView> {

        ApplyFormattingCommand() {
            super("applyFormattingForTextViews", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.applyFormattingForTextViews();
        }
    }

    /**
     * Kept and replayed like initViews. Both can stay queued at the same time, because they are
     * different classes.
     */
    public class InitViewsWithoutMembersAndSharedGroupsCommand extends ViewCommand<TeamMembersView> {

        InitViewsWithoutMembersAndSharedGroupsCommand() {
            super("initViewsWithoutMembersAndSharedGroups", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(TeamMembersView mvpView) {
            mvpView.initViewsWithoutMembersAndSharedGroups();
        }
    }

    /**
     * Every forwarding method below follows the same three steps. Register the command, return
     * early if no view is attached, then call each view and report the command as applied.
     */
    @Override
    public void showMembersProgress() {
        ShowMembersProgressCommand command = new TeamMembersViewState.ShowMembersProgressCommand();
        // beforeApply runs first, so the command is stored even when no view is attached. For
        // AddToEndSingle commands this is where an older command of the same class is dropped.
        viewCommands.beforeApply(command);
        // Returning here skips afterApply. A one-shot command then stays queued and is delivered
        // once, when the next view attaches.
        if (hasNotView()) return;

        // Each attached view gets the call directly. Views that attach later get it from the
        // queue.
        for (final TeamMembersView view : views) {
            view.showMembersProgress();
        }
        // For one-shot commands afterApply takes the command out of the queue, so no later view
        // sees it. AddToEndSingle commands stay.
        viewCommands.afterApply(command);
    }

    /**
     * Same register, check and forward steps, for a persistent command.
     */
    @Override
    public void hideMembersSubtitle() {
        HideMembersSubtitleCommand command = new TeamMembersViewState.HideMembersSubtitleCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.hideMembersSubtitle();
        }
        viewCommands.afterApply(command);
    }

    /**
     * One-shot: if no view is attached the command waits in the queue and runs once on attach.
     */
    @Override
    public void closeExpiredTeamTrialScreen() {
        CloseExpiredTeamTrialScreenCommand command =
                new TeamMembersViewState.CloseExpiredTeamTrialScreenCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.closeExpiredTeamTrialScreen();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent: the command stays in the queue after it reaches the views.
     */
    @Override
    public void hideGroupsList() {
        HideGroupsListCommand command = new TeamMembersViewState.HideGroupsListCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.hideGroupsList();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent, so the error is replayed to later views.
     */
    @Override
    public void showGroupError() {
        ShowGroupErrorCommand command = new TeamMembersViewState.ShowGroupErrorCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showGroupError();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent, like showGroupError.
     */
    @Override
    public void showMembersError() {
        ShowMembersErrorCommand command = new TeamMembersViewState.ShowMembersErrorCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showMembersError();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Replayed after any queued show command for group progress.
     */
    @Override
    public void hideGroupProgress() {
        HideGroupProgressCommand command = new TeamMembersViewState.HideGroupProgressCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.hideGroupProgress();
        }
        viewCommands.afterApply(command);
    }

    /**
     * The same members list is handed both to the command and to each view, so stored and live
     * calls receive one object.
     */
    @Override
    public void updateMembersList(List<TeamMemberItem> members) {
        // Building the command replaces any previously queued members list, as described on
        // UpdateMembersListCommand.
        UpdateMembersListCommand command = new TeamMembersViewState.UpdateMembersListCommand(members);

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.updateMembersList(members);
        }
        viewCommands.afterApply(command);
    }

    /**
     * One-shot: delivered at most once, either now or on the next attach.
     */
    @Override
    public void showGroupsNetworkError() {
        ShowGroupsNetworkErrorCommand command =
                new TeamMembersViewState.ShowGroupsNetworkErrorCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showGroupsNetworkError();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent: stays queued after any earlier show command for members progress.
     */
    @Override
    public void hideMembersProgress() {
        HideMembersProgressCommand command = new TeamMembersViewState.HideMembersProgressCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.hideMembersProgress();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Queued for replay, so every view that attaches later is initialised too.
     */
    @Override
    public void initViews() {
        InitViewsCommand command = new TeamMembersViewState.InitViewsCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.initViews();
        }
        viewCommands.afterApply(command);
    }

    /**
     * The groups list is stored by reference in the command and passed on to each attached view.
     */
    @Override
    public void updateGroupsList(List<GroupListItem> groups) {
        UpdateGroupsListCommand command = new TeamMembersViewState.UpdateGroupsListCommand(groups);

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.updateGroupsList(groups);
        }
        viewCommands.afterApply(command);
    }

    /**
     * One-shot: if no view is present the url is kept and opened once when one attaches.
     */
    @Override
    public void openAccountManagementPage(String url) {
        OpenAccountManagementPageCommand command =
                new TeamMembersViewState.OpenAccountManagementPageCommand(url);

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.openAccountManagementPage(url);
        }
        viewCommands.afterApply(command);
    }

    /**
     * Builds the command whose tag differs from this method's name.
     */
    @Override
    public void showMembersNetworkError() {
        ShowNetworkErrorDuringTeamMembersFetchingCommand command =
                new TeamMembersViewState.ShowNetworkErrorDuringTeamMembersFetchingCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showMembersNetworkError();
        }
        viewCommands.afterApply(command);
    }

    /**
     * One-shot: the request reaches exactly one delivery, now or on the next attach.
     */
    @Override
    public void sendGetMoreTimeRequest() {
        SendGetMoreTimeRequestCommand command = new TeamMembersViewState.SendGetMoreTimeRequestCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.sendGetMoreTimeRequest();
        }
        viewCommands.afterApply(command);
    }

    /**
     * One-shot, like the other dialogs.
     */
    @Override
    public void showClientNotFoundDialog() {
        ShowClientNotFoundDialogCommand command =
                new TeamMembersViewState.ShowClientNotFoundDialogCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showClientNotFoundDialog();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent; a later showGroupProgress replaces this queued copy.
     */
    @Override
    public void showGroupProgress() {
        ShowGroupProgressCommand command = new TeamMembersViewState.ShowGroupProgressCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showGroupProgress();
        }
        viewCommands.afterApply(command);
    }

    /**
     * One-shot navigation command.
     */
    @Override
    public void showAccountScreen() {
        ShowAccountScreenCommand command = new TeamMembersViewState.ShowAccountScreenCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showAccountScreen();
        }
        viewCommands.afterApply(command);
    }

    /**
     * One-shot dialog command.
     */
    @Override
    public void showStayPremiumDialog() {
        ShowStayPremiumDialogCommand command = new TeamMembersViewState.ShowStayPremiumDialogCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showStayPremiumDialog();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent, so formatting is reapplied to each new view.
     */
    @Override
    public void applyFormattingForTextViews() {
        ApplyFormattingCommand command = new TeamMembersViewState.ApplyFormattingCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.applyFormattingForTextViews();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent, like the other hide commands.
     */
    @Override
    public void hideGroupsSubtitle() {
        HideGroupsSubtitleCommand command = new TeamMembersViewState.HideGroupsSubtitleCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.hideGroupsSubtitle();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent; only a later hideMembersList replaces it.
     */
    @Override
    public void hideMembersList() {
        HideMembersListCommand command = new TeamMembersViewState.HideMembersListCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.hideMembersList();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent: buttons are set up again on every attach.
     */
    @Override
    public void initButtons() {
        InitButtonsCommand command = new TeamMembersViewState.InitButtonsCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.initButtons();
        }
        viewCommands.afterApply(command);
    }

    /**
     * Persistent, queued next to initViews if both were called.
     */
    @Override
    public void initViewsWithoutMembersAndSharedGroups() {
        InitViewsWithoutMembersAndSharedGroupsCommand command =
                new TeamMembersViewState.InitViewsWithoutMembersAndSharedGroupsCommand();

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.initViewsWithoutMembersAndSharedGroups();
        }
        viewCommands.afterApply(command);
    }

    /**
     * The message goes to the view's url parameter unchanged. One-shot, so the dialog appears
     * once.
     */
    @Override
    public void showCouldNotOpenDialog(String message) {
        ShowCouldNotOpenDialogCommand command =
                new TeamMembersViewState.ShowCouldNotOpenDialogCommand(message);

        viewCommands.beforeApply(command);
        if (hasNotView()) return;

        for (final TeamMembersView view : views) {
            view.showCouldNotOpenDialog(message);
        }
        viewCommands.afterApply(command);
    }
}
