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

    void setReloadButtonEnabled(boolean isEnabled);

    void setRestoreButtonEnabled(boolean isEnabled);

    void logout();

    void showTeacherUI(TeacherAccount teacherAccount);

    void showFeaturePromoScreen(int position);

    void showStudentUI(StudentAccount studentAccount);

    void show2FaProgressDialog();

    void showRequestCodeDialog();

    void openDigitalOceanImport();

    void show2FaErrorMessage(String message);

    void showLastSyncDate(String syncDate);

    void showPurchaseOffer();

    void showTeamOwnerUI(TeamOwnerAccount teamOwnerAccount);

    void showLoadingState();

    /**
     * Remaining time arrives as separate day, hour and minute parts rather than one total, all
     * long. percents is a separate int.
     */
    void showPremiumUI(boolean haveTrial, long days, long hours, long minutes, int percents);

    /**
     * showPrices and showChangeEmailDialog each take three Strings (prices and saving; email and
     * the two error messages). Swapping two of them still compiles.
     */
    void showPrices(String monthlyPrice, String yearlyPrice, String saveTitle);

    /**
     * percents is an int while the time parts are long, so a caller narrowing a long has to keep it
     * within int range.
     */
    void showTrialUI(boolean isSyncLocked, long days, long hours, long minutes, int percents);

    void showSuccessfulChangeUsername();

    void mark2faAsEnabled();

    void mark2faAsDisabled();

    void hideProgressDialogs();

    void hideChangePasswordButton();

    void markEmailAsVerified();

    void showVerifyEmailDialog();

    void openTrialExpiredScreen();

    void markEmailAsNotVerified();

    /**
     * Both arguments are int, so passing them in the wrong order is not caught at compile time.
     */
    void setTextColors(int enabledColor, int disabledColor);

    void openAwsImport();

    void showEmptyPasswordError();

    void openUnsyncedLogoutScreen();

    void update2faStatus();

    void showTeamMemberUI(TeamMemberAccount teamMemberAccount);

    void showChangeEmailDialog(String email, String emailErrorMessage, String passwordErrorMessage);

    void hideTeamUI();

    void showTeamTrialInfoLayout();

    void showReloadDialog();

    void showDisable2faDialog(String token);

    void showPasswordError(String errorMessage);

    void closePasswordDialog();

    void showTeamName(String teamName);

    void showNoSubscriptionFound();

    void showLogoutDialog();

    void updateSyncButtonState(boolean isEnabled);

    void showTeamTrialUI(PremiumAccount premiumAccount, TeamTrialAccount teamTrialAccount);

    void showSubscriptionPurchasedAlready();

    void showChangePasswordButton();

    void showPasswordDialogBefore2fa();

    void disableVerifyEmailForAWhile();

    void startPasswordChecking();

    void hidePurchaseOffer();

    void showProgressDialog(String message);

    void stopPasswordChecking();

    void showTeamTrialExpiredScreen();

    void showChangePasswordScreen();

    void showEnable2faDialog(String token);
}
