/*
 * Defines the two-outcome callback that each SDK call reports through, plus a no-op implementation
 * reached via the single FACTORY instance and used to fill registry slots before any listener is
 * set.
 */
package com.velsavio.baconandroidsdk.internal.api

import com.velsavio.baconandroidsdk.model.Failure

internal interface ApiCallback {
    fun onSuccess()
    fun onFailure(failure: Failure)

    class ApiCallbackHolder private constructor() {
        fun createNoOp(): ApiCallback = NoOpApiCallback()

        private class NoOpApiCallback : ApiCallback {
            override fun onSuccess() = Unit

            override fun onFailure(failure: Failure) = Unit
        }

        companion object {
            val INSTANCE = ApiCallbackHolder()
        }
    }

    companion object {
        val FACTORY = ApiCallbackHolder.INSTANCE
    }
}
