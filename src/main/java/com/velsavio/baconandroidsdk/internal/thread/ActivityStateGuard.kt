/*
 * Runs a UI callback only if the activity can still take UI work; otherwise it logs a warning and
 * passes a CONSENT_UI_INVALID_STATE failure to onStateInvalid. Exactly one of the two callbacks is
 * invoked per call, on the calling thread.
 */
package com.velsavio.baconandroidsdk.internal.thread

import android.app.Activity
import com.velsavio.baconandroidsdk.internal.log.LogMessage
import com.velsavio.baconandroidsdk.internal.log.MessageLogger
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.oneringandroid.utils.Utils

internal object ActivityStateGuard {
    fun runIfActivityValid(
        activity: Activity,
        onStateInvalid: (Failure) -> Unit,
        onStateValid: () -> Unit
    ) {
        when {
            Utils.isActivityValidForUIOperations(activity) -> onStateValid.invoke()
            else -> {
                MessageLogger.warn(LogMessage.ACTIVITY_HANDLER_INVALID_ACTIVITY)
                onStateInvalid.invoke(
                    Failure(Failure.FailureType.CONSENT_UI_INVALID_STATE)
                )
            }
        }
    }
}
