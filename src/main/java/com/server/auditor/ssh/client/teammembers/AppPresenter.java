package com.server.auditor.ssh.client.teammembers;

import androidx.lifecycle.LifecycleOwner;

import com.server.auditor.ssh.client.models.PremiumAccount;
import com.server.auditor.ssh.client.models.StudentAccount;
import com.server.auditor.ssh.client.models.TeacherAccount;
import com.server.auditor.ssh.client.models.TeamMemberAccount;
import com.server.auditor.ssh.client.models.TeamOwnerAccount;
import com.server.auditor.ssh.client.models.TeamTrialAccount;

/**
 * UI surface handed to a ServiceCallbackPresenter through attachView. Most calls carry no data and
 * only switch one element on or off.
 */
public interface AppPresenter {

    void showAccountManagementPage();

    void hideSubscribeButtons();

    void showFreeLoggedInUI();

    LifecycleOwner getActivityLifecycleOwner();

    void setBannerVisible(boolean isVisible);

    void setRefreshing(boolean isRefreshing);

    void logout();

    void showTeacherUI(TeacherAccount teacherAccount);

    void showFeaturePromoScreen(int position);

    void showStudentIU(StudentAccount studentAccount);

    void show2FaProgressDialog();

    void showRequestCodeDialog();

    void showWelcome();

    void show2FaErrorMessage(String message);

    void showToast(String text);

    void refreshUi();

    void showTeamOwnerUI(TeamOwnerAccount teamOwnerAccount);

    void showLoadingState();

    /**
     * Remaining time arrives as separate day, hour and minute parts rather than one total, all
     * long. percents is a separate int.
     */
    void showPremiumUI(boolean haveTrial, long days, long hours, long minutes, int percents);

    /**
     * saveKey and showChangeEmailDialog each take three Strings (prices and saving; email and the
     * two error messages). Swapping two of them still compiles.
     */
    void saveKey(String id, String passphrase, String path);

    /**
     * percents is an int while the time parts are long, so a caller narrowing a long has to keep it
     * within int range.
     */
    void showTrialUI(boolean privateFlag, long days, long hours, long minutes, int percents);

    void showSuccessfulChangeUsername();

    void mark2faAsEnabled();

    void mark2faAsDisabled();

    void hideProgressDialogs();

    void showMenu();

    void showVersion();

    void hideSync();

    void openTrialExpiredScreen();

    void openHelp();

    /**
     * Both arguments are int, so passing them in the wrong order is not caught at compile time.
     */
    void scrollTo(int position, int color);

    void showBanner();

    void showEmptyPasswordError();

    void showPurchase();

    void update2faStatus();

    void showTeamMemberUI(TeamMemberAccount teamMemberAccount);

    void showChangeEmailDialog(String email, String emailErrorMessage, String passwordErrorMessage);

    void hideTeamUI();

    void showTeamTrialInfoLayout();

    void showSync();

    void showDisable2faDialog(String token);

    void showPasswordError(String errorMessage);

    void closePasswordDialog();

    void showTeamName(String teamName);

    void showNoSubscriptionFound();

    void hideProgress();

    void updateSyncButtonState(boolean isVisible);

    void showTeamTrialUI(PremiumAccount premiumAccount, TeamTrialAccount teamTrialAccount);

    void resetGroups();

    void showRetry();

    void showPasswordDialogBefore2fa();

    void showContacts();

    void startPasswordChecking();

    void showAbout();

    void showProgressDialog(String message);

    void stopPasswordChecking();

    void showTeamTrialExpiredScreen();

    void showChangePasswordScreen();

    void showEnable2faDialog(String token);
}
