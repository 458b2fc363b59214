/*
 * Declares what a profile-screen presenter must handle: start-up and receiver registration, user
 * actions such as purchases, imports and password, username or two-factor changes, and results
 * arriving through onServiceCallback. The contract fixes no call order; outcomes are reported
 * through the attached view.
 */
package com.server.auditor.ssh.client.teammembers;

import android.os.Bundle;

/**
 * The profile screen's presenter: its start, button and callback hooks. attachView takes the
 * AppPresenter that receives the resulting UI calls.
 */
public interface ServiceCallbackPresenter {

    void show2faStatus();

    void restorePurchases();

    void openAccountPage();

    void verifyEmail();

    void onPasswordEntered(String password);

    void buyMonthly();

    void attachView(AppPresenter view);

    void logout();

    void importFromDigitalOcean();

    void startUsernameChange();

    void changePassword();

    /**
     * A result code and an Android Bundle arrive together, so an implementation has to branch on
     * resultCode to know which extras to read.
     */
    void onServiceCallback(int resultCode, Bundle resultData);

    void submit2faCode(String code);

    void openTeamTrialExpiredScreen();

    void showEmailStatus();

    void onCreate();

    void changeUsername(String email, String password);

    void setLoading(boolean isLoading);

    void reload(boolean isFullReload);

    void manageTeamSubscription();

    void askToReload();

    void showSyncStatus();

    void start2faChange();

    void registerReceiver();

    void manageTeamPlan();

    void importFromAws();

    void loadPrices();

    void refresh2faStatus();

    void requestFullReload();

    void buyYearly();

    void syncNow();

    void askForCode();
}
