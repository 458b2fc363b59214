package com.server.auditor.ssh.client.fragments.userprofile

import android.content.DialogInterface
import android.text.TextUtils
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.server.auditor.ssh.client.app.SAFactory
import com.server.auditor.ssh.client.utils.EmailValidator
import com.server.auditor.ssh.client.widget.validation.Validator

class UserProfileFragment {

    private object EmailValidationPredicate : Validator<String> {

        override fun isValid(toValidate: String?): Boolean {
            // Null or empty input is rejected before EmailValidator is consulted.
            return !TextUtils.isEmpty(toValidate) && EmailValidator.isValid(toValidate)
        }

    }

    private object NotEmptyPredicate : Validator<String> {

        override fun isValid(toValidate: String?): Boolean {
            return !TextUtils.isEmpty(toValidate)
        }

    }

    /**
     * Asks the account manager for a verification email, then closes the dialog whichever button
     * was pressed.
     */
    private object VerifyEmailClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            val saFactory: SAFactory = SAFactory.getInstance()
            saFactory.accountManager().requestVerifyEmail()
            di.dismiss()
        }
    }

    /**
     * Closes the dialog and does nothing else.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Ignores the [ActivityResult].
     */
    private object ActivityResultIgnorer : ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) = Unit
    }

}
