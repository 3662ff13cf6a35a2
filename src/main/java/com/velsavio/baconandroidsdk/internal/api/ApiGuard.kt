/*
 * Gates each SDK call: calls needing setup fail until a SETUP block has run, and a non-concurrent
 * type already inside its block is skipped without error.
 */
package com.velsavio.baconandroidsdk.internal.api

import com.velsavio.baconandroidsdk.internal.log.LogMessage
import com.velsavio.baconandroidsdk.internal.log.MessageLogger
import com.velsavio.baconandroidsdk.model.Failure

internal object ApiGuard {
    private var setupComplete = false
    private val lock = Object()

    private fun checkState(apiType: ApiType): Failure? = if (apiType.requiresSetup && !setupComplete) {
        MessageLogger.warn(LogMessage.STATE_MACHINE_INVALID_CALL_BEFORE_SETUP)
        Failure(Failure.FailureType.CONSENT_NOT_INITIALIZED)
    } else {
        null
    }

    /**
     * Returns a Failure only from the setup check; a skipped duplicate and a finished block both
     * return null. Example: DATA before setup yields CONSENT_NOT_INITIALIZED, leaves running
     * untouched and never runs the block.
     */
    fun execute(apiType: ApiType, apiBlock: () -> Unit): Failure? {
        synchronized(lock) {
            checkState(apiType)?.let { return it }
            if (!apiType.concurrentCallsAllowed && apiType.running) return null
            apiType.running = true
        }
        // Runs without holding the lock, so other calls are not blocked while the block executes.
        apiBlock()
        synchronized(lock) {
            if (apiType == ApiType.SETUP) {
                setupComplete = true
            }
            apiType.running = false
        }
        return null
    }
}
