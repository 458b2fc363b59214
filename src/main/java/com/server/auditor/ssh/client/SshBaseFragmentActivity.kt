package com.server.auditor.ssh.client

import android.app.ActivityManager
import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens.
 */
open class SshBaseFragmentActivity : AppCompatActivity() {

    companion object {
        /** True when no process of this app is in the foreground any more. */
        @JvmStatic
        fun isSentToBackground(context: Context): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = activityManager.runningAppProcesses ?: return true
            return processes.none {
                it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }
    }
}
