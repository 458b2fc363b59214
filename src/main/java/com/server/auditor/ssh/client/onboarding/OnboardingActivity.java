/*
 * Shows the paid-plan feature promo. startFeaturePromo starts it with the feature's position as an
 * int extra under EXTRA_POSITION; only the title is set here.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ui.base.TitleActivity;

/**
 * The feature promo of the paid plans, opened at a feature's position.
 */
public class OnboardingActivity extends TitleActivity {
    /**
     * Key of the int extra that holds the feature position.
     */
    public static final String EXTRA_POSITION = "position";

    public static void startFeaturePromo(Activity activity, int position) {
        activity.startActivity(new Intent(activity, OnboardingActivity.class).putExtra(EXTRA_POSITION, position));
    }

    @Override
    protected int getTitleResId() {
        return R.string.feature_promo_title;
    }
}
