package com.velsavio.oneringandroid.concurrency.scheduler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs blocks on the main thread or on the IO pool; one failing block does not cancel the others.
 */
object CoroutineScopeHandler {
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun schedule(scheduleType: ScheduleType, block: suspend CoroutineScope.() -> Unit): Job =
        when (scheduleType) {
            ScheduleType.MAIN -> mainScope.launch(block = block)
            ScheduleType.IO -> ioScope.launch(block = block)
        }
}
