/*
 * Provides thread hops and callback factories: runOnIo hands SDK work to CoroutineScopeHandler's
 * IO schedule, runOnMain hands listener calls to MAIN, and the factories wrap each public listener
 * with a Context in its matching ApiCallback.
 */
package com.velsavio.baconandroidsdk.internal.api

import android.content.Context
import com.velsavio.baconandroidsdk.listener.ConsentDataListener
import com.velsavio.baconandroidsdk.listener.ConsentFormListener
import com.velsavio.baconandroidsdk.listener.SetupListener
import com.velsavio.oneringandroid.concurrency.scheduler.CoroutineScopeHandler
import com.velsavio.oneringandroid.concurrency.scheduler.ScheduleType

internal fun runOnMain(block: () -> Unit) {
    CoroutineScopeHandler.schedule(ScheduleType.MAIN) { block() }
}

internal fun runOnIo(block: () -> Unit) {
    CoroutineScopeHandler.schedule(ScheduleType.IO) { block() }
}

/**
 * The Context is kept by the callback and used to read consent data when the result arrives.
 */
internal fun setupCallbackOf(listener: SetupListener, context: Context): ApiCallback =
    SetupCallback(context, listener)

internal fun consentDataCallbackOf(listener: ConsentDataListener, context: Context): ApiCallback =
    ConsentDataCallback(context, listener)

internal fun consentFormCallbackOf(listener: ConsentFormListener, context: Context): ApiCallback =
    ConsentFormCallback(context, listener)
