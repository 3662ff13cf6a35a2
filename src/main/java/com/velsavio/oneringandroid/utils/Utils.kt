/*
 * True only while the activity is neither finishing nor destroyed.
 */
package com.velsavio.oneringandroid.utils

import android.app.Activity

object Utils {
    fun isActivityValidForUIOperations(activity: Activity): Boolean =
        !activity.isFinishing && !activity.isDestroyed
}
