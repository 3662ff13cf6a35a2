/*
 * Posts a UI job to the main thread through CoroutineScopeHandler. The activity check runs only
 * when the job runs there, so an activity that becomes invalid while the job waits is still
 * reported through onScheduleFailure.
 */
package com.velsavio.baconandroidsdk.internal.thread

import android.app.Activity
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.oneringandroid.concurrency.scheduler.CoroutineScopeHandler
import com.velsavio.oneringandroid.concurrency.scheduler.ScheduleType

internal object UiThreadScheduler {

    fun scheduleOnMainThread(
        activity: Activity,
        scheduledUIJob: () -> Unit,
        onScheduleFailure: (Failure) -> Unit
    ) {
        CoroutineScopeHandler.schedule(ScheduleType.MAIN) {
            ActivityStateGuard.runIfActivityValid(activity, onScheduleFailure, scheduledUIJob)
        }
    }
}
