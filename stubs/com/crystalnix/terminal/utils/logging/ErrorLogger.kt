// Stand-in for the terminal library's error logger (not served): it only writes to the log.
package com.crystalnix.terminal.utils.logging

import timber.log.Timber

class ErrorLogger {
    companion object {
        fun logException(e: Throwable) {
            Timber.e(e)
        }
    }
}
