// Stand-in for Crashlytics, which no reachable registry serves: each throwable is written to the
// log instead of being reported.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val LOG_TAG = "Crashlytics"

    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e(LOG_TAG, "logException", throwable)
    }
}
