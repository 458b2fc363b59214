/*
 * Reads settings state from two sources and pushes it to a SettingsView. The key-value repository
 * supplies two-factor, sync keys, sync progress and last sync time, while TermiusStorage supplies
 * local password, biometric, account setup, sync count and the syncing LiveData. Each route method
 * calls exactly one of its paired on/off view methods. enableSyncKeys writes instead of reads: it
 * turns the sync-keys preference on, puts a new SASettings and marks the settings table through
 * the sync-state adapter. postSyncInProgress copies the stored progress flag into the LiveData
 * that checkSyncingIdle reads.
 */
package com.server.auditor.ssh.client.domain.settings;

import androidx.lifecycle.MutableLiveData;

import com.server.auditor.ssh.client.app.InsensitiveKeyValueRepository;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

public final class SettingsPresenter {
    private final InsensitiveKeyValueRepository preferences;
    private final TermiusStorage termiusStorage;
    private final SettingsView callback;

    public SettingsPresenter(TermiusStorage termiusStorage,
                             InsensitiveKeyValueRepository insensitiveKeyValueRepository,
                             SettingsView callback) {
        this.termiusStorage = termiusStorage;
        this.preferences = insensitiveKeyValueRepository;
        this.callback = callback;
    }

    public final void routeTwoFactor() {
        // A missing key defaults to false, so two-factor shows as off until the flag has been
        // written.
        if (preferences.getBoolean("settings_two_factor_enabled", false)) {
            callback.showTwoFactorOn();
        } else {
            callback.showTwoFactorOff();
        }
    }

    public final void routeLocalPassword() {
        if (termiusStorage.isLocalPasswordEnabled()) {
            callback.showLocalPasswordOn();
        } else {
            callback.showLocalPasswordOff();
        }
    }

    public final void routeBiometric() {
        if (termiusStorage.isBiometricEnabled()) {
            callback.showBiometricOn();
        } else {
            callback.showBiometricOff();
        }
    }

    public final void routeAccountSetup() {
        if (termiusStorage.isAccountSetUp()) {
            callback.showAccountSetupOn();
        } else {
            callback.showAccountSetupOff();
        }
    }

    public final void updateSyncProgress() {
        boolean isSyncInProgress = preferences.getBoolean("sync_in_progress", false);
        callback.setSyncInProgress(isSyncInProgress);
    }

    public final void checkSyncingIdle() {
        Boolean isSyncing = termiusStorage.getIsSyncingLiveData().getValue();
        // The LiveData holds null before any value is set, and null is treated like false. When
        // syncing is true nothing is called, and the view keeps its current progress state.
        if (isSyncing == null || !isSyncing) {
            callback.hideSyncProgress();
        }
    }

    public final void routeSyncKeysPreference() {
        // This preference defaults to true, unlike the other flags, so a missing value shows sync
        // keys as on.
        if (preferences.getBoolean("use_sync_keys_and_passwords", true)) {
            callback.showSyncKeysOn();
        } else {
            callback.showSyncKeysOff();
        }
    }

    public final void routePasswordSync() {
        // Reads the same local-password flag as routeLocalPassword, so both rows reflect one
        // stored value.
        if (termiusStorage.isLocalPasswordEnabled()) {
            callback.showPasswordSyncOn();
        } else {
            callback.showPasswordSyncOff();
        }
    }

    public final void enableSyncKeys() {
        preferences.edit().putBoolean("use_sync_keys_and_passwords", true).apply();
        SASettings settings = new SASettings();
        SAFactory saFactory = SAFactory.getInstance();
        saFactory.getSettingsAdapter().putSettings(settings);
        saFactory.getSyncStateAdapter().markTableAsUpdateFailed(TermiusStorage.getInstance().getSettingsTableName());
    }

    public final void showSyncCount() {
        callback.showSyncCountValue(termiusStorage.getSyncCount());
    }

    public final void onSyncDateLoaded(boolean enabled) {
        String lastSync = preferences.getString("last_sync_datetime", "");
        // Null is normalised to an empty string, so showLastSync never receives null even if the
        // repository returns it despite the default.
        if (lastSync == null) {
            lastSync = "";
        }
        callback.showLastSync(enabled, lastSync);
    }

    public final void postSyncInProgress() {
        boolean isSyncInProgress = preferences.getBoolean("sync_in_progress", false);
        MutableLiveData<Boolean> syncingLiveData = termiusStorage.getIsSyncingLiveData();
        // postValue may be called from any thread and delivers the value later on the main thread,
        // so a checkSyncingIdle call made right after this can still see the previous value.
        syncingLiveData.postValue(isSyncInProgress);
    }

    public interface SettingsView {
        void showAccountSetupOff();

        void showAccountSetupOn();

        void showBiometricOff();

        void showBiometricOn();

        void showLastSync(boolean enabled, String text);

        void showLocalPasswordOff();

        void showLocalPasswordOn();

        void showPasswordSyncOff();

        void showPasswordSyncOn();

        void setSyncInProgress(boolean isSyncInProgress);

        void showSyncKeysOff();

        void showSyncKeysOn();

        void hideSyncProgress();

        void showSyncCountValue(int count);

        void showTwoFactorOff();

        void showTwoFactorOn();
    }
}
