/*
 * Fills the screen with one text view showing the string resource the subclass returns from
 * getTitleResId, at 22sp with 48-pixel padding.
 */
package com.server.auditor.ssh.client.ui.base;

import android.os.Bundle;
import android.widget.TextView;

import com.server.auditor.ssh.client.SshBaseFragmentActivity;

/**
 * A plain screen that shows a title saying what it is.
 */
public abstract class TitleActivity extends SshBaseFragmentActivity {

    protected abstract int getTitleResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(getTitleResId());
        title.setTextSize(22);
        title.setPadding(48, 48, 48, 48);
        setContentView(title);
    }
}
