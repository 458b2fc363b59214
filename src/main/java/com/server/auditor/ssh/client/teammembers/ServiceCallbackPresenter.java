package com.server.auditor.ssh.client.teammembers;

import android.os.Bundle;

/**
 * Lifecycle, loading and callback hooks. attachView takes the AppPresenter that receives the
 * resulting UI calls.
 */
public interface ServiceCallbackPresenter {

    void cancel();

    void notifyDataChanged();

    void onResume();

    void onPause();

    void onPasswordEntered(String password);

    void startSync();

    void attachView(AppPresenter view);

    void applyFormatting();

    void clearCache();

    void onRetry();

    void reset();

    /**
     * Receives the result code together with its Bundle of extras in a single call.
     */
    void onServiceCallback(int resultCode, Bundle resultData);

    void updateEmail(String email);

    void load();

    void finish();

    void onCreate();

    void saveCredentials(String email, String password);

    void setLoading(boolean isLoading);

    void setEnabled(boolean isEnabled);

    void onDestroy();

    void dismissDialog();

    void onAuthorized();

    void restoreState();

    void registerReceiver();

    void refreshList();

    void scrollToTop();

    void stopSync();

    void refresh2faStatus();

    void showDialog();

    void showSettings();

    void reload();

    void validate();
}
