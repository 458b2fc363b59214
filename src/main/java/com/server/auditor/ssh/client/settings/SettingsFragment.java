/*
 * Settings screen as a passive view of SettingsPresenter: the presenter decides each state and
 * calls back the show methods, which only set a text, the switch or the progress bar.
 * onViewCreated builds the presenter and stores root and the switch before any route call, because
 * each route may call back into methods that use them. It then asks once for every state, hooks up
 * the key-sync switch, and re-runs the sync-related presenter calls on each sync state change for
 * as long as the view lives.
 */
package com.server.auditor.ssh.client.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.domain.settings.SettingsPresenter;
import com.server.auditor.ssh.client.ui.base.BaseFragment;

/**
 * The settings screen: account and sync states, and the switch that turns key syncing on.
 */
public class SettingsFragment extends BaseFragment implements SettingsPresenter.SettingsView {
    private SettingsPresenter presenter;
    /**
     * Set in onViewCreated; every show method reads views through it, so none of them may run
     * before that point.
     */
    private View root;
    private CompoundButton syncKeysSwitch;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = view;
        TermiusStorage storage = TermiusStorage.getInstance();
        presenter = new SettingsPresenter(storage, storage.getInsensitiveKeyValueRepository(), this);
        syncKeysSwitch = view.findViewById(R.id.settings_sync_keys);
        // Each route call synchronously calls back one of the matching show methods.
        presenter.routeTwoFactor();
        presenter.routeLocalPassword();
        presenter.routeBiometric();
        presenter.routeAccountSetup();
        presenter.routeSyncKeysPreference();
        presenter.routePasswordSync();
        // Attached after routeSyncKeysPreference, so the initial setChecked does not trigger
        // enableSyncKeys. Later calls from the presenter that change the switch do trigger it.
        syncKeysSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                presenter.enableSyncKeys();
            } else {
                // Turning the switch off writes the preference directly, without going through the
                // presenter.
                storage.getInsensitiveKeyValueRepository().edit().putBoolean("use_sync_keys_and_passwords", false).apply();
            }
        });
        // Bound to the view's lifecycle, so updates stop when the view is destroyed and root is
        // never used after that.
        storage.getSyncStateLiveData().observe(getViewLifecycleOwner(), syncing -> {
            presenter.updateSyncProgress();
            presenter.checkSyncingIdle();
            presenter.onSyncDateLoaded(storage.isLoggedIn());
            presenter.showSyncCount();
        });
    }

    private void setText(int id, int textResId) {
        ((TextView) root.findViewById(id)).setText(textResId);
    }

    @Override
    public void showTwoFactorOn() {
        setText(R.id.settings_two_factor, R.string.two_factor_auth_enabled);
    }

    @Override
    public void showTwoFactorOff() {
        setText(R.id.settings_two_factor, R.string.two_factor_auth_disabled);
    }

    @Override
    public void showLocalPasswordOn() {
        setText(R.id.settings_local_password, R.string.state_on);
    }

    @Override
    public void showLocalPasswordOff() {
        setText(R.id.settings_local_password, R.string.state_off);
    }

    @Override
    public void showBiometricOn() {
        setText(R.id.settings_biometric, R.string.state_on);
    }

    @Override
    public void showBiometricOff() {
        setText(R.id.settings_biometric, R.string.state_off);
    }

    @Override
    public void showAccountSetupOn() {
        setText(R.id.settings_account_setup, R.string.state_on);
    }

    @Override
    public void showAccountSetupOff() {
        setText(R.id.settings_account_setup, R.string.state_off);
    }

    @Override
    public void showSyncKeysOn() {
        // setChecked fires the switch's listener whenever the state actually changes.
        syncKeysSwitch.setChecked(true);
    }

    @Override
    public void showSyncKeysOff() {
        syncKeysSwitch.setChecked(false);
    }

    @Override
    public void showPasswordSyncOn() {
        setText(R.id.settings_password_sync, R.string.state_on);
    }

    @Override
    public void showPasswordSyncOff() {
        setText(R.id.settings_password_sync, R.string.state_off);
    }

    @Override
    public void showLastSync(boolean enabled, String text) {
        TextView lastSync = root.findViewById(R.id.settings_last_sync);
        lastSync.setEnabled(enabled);
        lastSync.setText(text);
    }

    @Override
    public void showSyncCountValue(int count) {
        ((TextView) root.findViewById(R.id.settings_sync_count)).setText(String.valueOf(count));
    }

    @Override
    public void setSyncInProgress(boolean isSyncInProgress) {
        // Shows the progress bar while a sync runs and hides it otherwise; hideSyncProgress only
        // hides it.
        root.findViewById(R.id.settings_sync_progress).setVisibility(isSyncInProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideSyncProgress() {
        root.findViewById(R.id.settings_sync_progress).setVisibility(View.GONE);
    }
}
