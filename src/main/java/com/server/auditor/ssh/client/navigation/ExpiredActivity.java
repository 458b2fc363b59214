/*
 * Subscription-ended screen; only its title resource is set here, and everything else comes from
 * TitleActivity.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ui.base.TitleActivity;

/**
 * Says that the subscription has ended.
 */
public class ExpiredActivity extends TitleActivity {
    @Override
    protected int getTitleResId() {
        return R.string.subscription_expired_title;
    }
}
