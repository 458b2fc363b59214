/*
 * Builds the profile's two-factor dialogs from plain AlertDialogs, with at most one open at a
 * time, because each show method first dismisses the current one. The enable and disable steps
 * both route their positive button to presenter.askForCode, so setPresenter must run before the
 * user can tap it. The code step builds its layout in code and keeps its error text and progress
 * bar in fields; setProgressVisible and showError update those until the next code dialog replaces
 * them.
 */
package com.server.auditor.ssh.client.fragments.userprofile.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.teammembers.ServiceCallbackPresenter;

/**
 * The two-factor dialogs of the profile screen: the secret to add to an authenticator app (or
 * the disable step), then the field for the app's code.
 */
public class UserProfile2FaDialog {
    private final Activity activity;
    /**
     * Null until setPresenter runs; a tap on the step button before then throws.
     */
    private ServiceCallbackPresenter presenter;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView errorView;

    public interface OnCodeEnteredListener {
        void onCodeEntered(String code);
    }

    public UserProfile2FaDialog(Activity activity) {
        this.activity = activity;
    }

    public void setPresenter(ServiceCallbackPresenter presenter) {
        this.presenter = presenter;
    }

    public void showEnableDialog(String secret) {
        showStep(R.string.two_factor_enable_title,
                activity.getString(R.string.two_factor_enable_message, secret), R.string.next);
    }

    public void showDisableDialog(String token) {
        showStep(R.string.two_factor_disable_title,
                activity.getString(R.string.two_factor_disable_message), R.string.disable);
    }

    private void showStep(int title, String message, int button) {
        // Closes any earlier step so the dialogs never stack.
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (d, which) -> presenter.askForCode())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void showRequestCodeDialog(OnCodeEnteredListener listener) {
        dismiss();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, not dp.
        layout.setPadding(48, 24, 48, 0);
        EditText code = new EditText(activity);
        code.setId(R.id.two_factor_code);
        // Numeric keyboard only, for an authenticator code.
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setHint(R.string.two_factor_code_hint);
        errorView = new TextView(activity);
        errorView.setTextColor(activity.getResources().getColor(R.color.palette_red, null));
        errorView.setVisibility(View.GONE);
        progressBar = new ProgressBar(activity);
        progressBar.setVisibility(View.GONE);
        layout.addView(code);
        layout.addView(errorView);
        layout.addView(progressBar);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.two_factor_code_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Rebound after show() so a refused code keeps the dialog open for another try.
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The text is read when OK is tapped, and the listener decides whether the dialog closes.
        ok.setOnClickListener(v -> listener.onCodeEntered(code.getText().toString()));
    }

    public void setProgressVisible(boolean visible) {
        // Does nothing before the first code dialog is built.
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showError(String message) {
        if (errorView != null) {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing the field makes repeated calls harmless.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
