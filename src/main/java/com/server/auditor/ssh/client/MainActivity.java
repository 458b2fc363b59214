/*
 * Launcher screen that checks the stored logged-in flag first: when it is unset, the start screen
 * opens and this activity closes; otherwise a bottom navigation swaps a freshly made fragment into
 * one container per tapped item, starting with the profile.
 */
package com.server.auditor.ssh.client;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.changepassword.LogoutHelper;
import com.server.auditor.ssh.client.fragments.userprofile.TeamKeyManagementFragment;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileFragment;
import com.server.auditor.ssh.client.settings.SettingsFragment;

/**
 * The launcher: the start screen when logged out, else the profile with a bottom navigation to
 * the team's public keys and the settings.
 */
public class MainActivity extends SshBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a logged-out launch never inflates the layout; the
        // return stops setup on an activity that is already finishing.
        if (!TermiusStorage.getInstance().isLoggedIn()) {
            LogoutHelper.openStartScreen(this);
            finish();
            return;
        }
        setContentView(R.layout.main_activity);
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        navigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            show(id == R.id.nav_team_keys ? new TeamKeyManagementFragment()
                    : id == R.id.nav_settings ? new SettingsFragment() : new UserProfileFragment());
            return true;
        });
        // On recreation the fragment manager restores the fragment that was shown, so adding the
        // profile again would reset the tab.
        if (savedInstanceState == null) {
            show(new UserProfileFragment());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }
}
