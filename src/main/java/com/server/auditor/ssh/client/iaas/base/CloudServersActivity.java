package com.server.auditor.ssh.client.iaas.base;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ui.base.TitleActivity;

/**
 * Cloud server import; the intent's action ("action_aws" or "action_do") names the provider.
 */
public class CloudServersActivity extends TitleActivity {
    @Override
    protected int getTitleResId() {
        return "action_do".equals(getIntent().getAction()) ? R.string.cloud_import_digital_ocean : R.string.cloud_import_aws;
    }
}
