package com.server.auditor.ssh.client.teammembers;

import androidx.lifecycle.v_2;

import com.server.auditor.ssh.client.models.AccountModel;
import com.server.auditor.ssh.client.models.GroupModel;
import com.server.auditor.ssh.client.models.HostModel;
import com.server.auditor.ssh.client.models.IdentityDetailsModel;
import com.server.auditor.ssh.client.models.IdentityModel;
import com.server.auditor.ssh.client.models.ProfileModel;

/**
 * UI surface handed to a ServiceCallbackPresenter through attachView. Most calls carry no data and
 * only switch one element on or off.
 */
public interface AppPresenter {

    void requestPermissions();

    void hideFeedback();

    void showTerms();

    v_2 getLifecycle();

    void setBannerVisible(boolean isVisible);

    void setRefreshing(boolean isRefreshing);

    void logout();

    void showAccount(AccountModel state);

    void selectTab(int position);

    void showGroup(GroupModel group);

    void showLogin();

    void openSettings();

    void showWelcome();

    void showName(String name);

    void showToast(String text);

    void refreshUi();

    void showHost(HostModel host);

    void openSupport();

    /**
     * Remaining time arrives as separate day, hour and minute parts rather than one total, all
     * long. count is a separate int.
     */
    void updateTrialState(boolean isVisible, long daysLeft, long hoursLeft, long minutesLeft, int count);

    /**
     * saveKey and createKey take the same three Strings in the same order (id, passphrase, path).
     * Swapping two of them still compiles.
     */
    void saveKey(String id, String passphrase, String path);

    /**
     * subHoursLeft is an int while the other time parts are long, so a caller narrowing a long has
     * to keep it within int range.
     */
    void updateSubscription(boolean isActive, long trialDaysLeft, long trialHoursLeft, long subDaysLeft, int subHoursLeft);

    void startTrial();

    void refreshHosts();

    void openTeams();

    void hideMenu();

    void showMenu();

    void showVersion();

    void hideSync();

    void hideSearch();

    void openHelp();

    /**
     * Both arguments are int, so passing them in the wrong order is not caught at compile time.
     */
    void scrollTo(int position, int color);

    void showBanner();

    void showSearch();

    void showPurchase();

    void showTrialDialog();

    void showProfile(ProfileModel profile);

    void createKey(String id, String passphrase, String path);

    void showProgress();

    void showRating();

    void showSync();

    void openLink(String link);

    void showNotice(String text);

    void showPrivacy();

    void copyToClipboard(String text);

    void showPasswordPrompt();

    void hideProgress();

    void setTrialVisible(boolean isVisible);

    void showIdentity(IdentityModel id, IdentityDetailsModel ident);

    void resetGroups();

    void showRetry();

    void showUpgrade();

    void showContacts();

    void showEmpty();

    void showAbout();

    void showHelpUrl(String url);

    void showFeedback();

    void closeDrawer();

    void dismissLogin();

    void showEmail(String email);
}
