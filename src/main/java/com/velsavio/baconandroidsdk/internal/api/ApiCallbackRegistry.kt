/*
 * Keeps one current callback per ApiType, so asynchronous results arriving later reach whichever
 * callback was registered last for that type.
 */
package com.velsavio.baconandroidsdk.internal.api

import com.velsavio.baconandroidsdk.model.Failure

internal class ApiCallbackRegistry {
    private val lock = Object()
    /**
     * Pre-filled with a no-op for every entry, so completing a type before any registration does
     * nothing.
     */
    private val callbacks = ApiType.entries.associateWith {
        ApiCallback.FACTORY.createNoOp()
    }.toMutableMap()

    fun complete(apiType: ApiType) {
        // Only the lookup is locked and the callback runs outside the lock; it also stays
        // registered afterwards, so a repeat completion notifies it again.
        val callback = synchronized(lock) { callbacks[apiType] }
        callback?.onSuccess()
    }

    fun fail(apiType: ApiType, failure: Failure) {
        val callback = synchronized(lock) { callbacks[apiType] }
        callback?.onFailure(failure)
    }

    fun register(apiType: ApiType, callback: ApiCallback) {
        synchronized(lock) { callbacks[apiType] = callback }
    }
}
