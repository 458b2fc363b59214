package com.server.auditor.ssh.client.teammembers;

import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

/**
 * Moxy looks this class up by the presenter's name to make the presenter's view state.
 */
public class TeamMembersPresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState getViewState() {
        return new TeamMembersViewState();
    }
}
