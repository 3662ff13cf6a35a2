/*
 * Lists each SDK call with its guard rules; running is mutable per-entry state, shared
 * process-wide and changed only by ApiGuard under its lock.
 */
package com.velsavio.baconandroidsdk.internal.api

internal enum class ApiType(
    val requiresSetup: Boolean,
    val concurrentCallsAllowed: Boolean,
    var running: Boolean = false,
) {
    SETUP(requiresSetup = false, concurrentCallsAllowed = false),
    DATA(requiresSetup = true, concurrentCallsAllowed = true),
    REQUEST(requiresSetup = true, concurrentCallsAllowed = false),
    MANAGE(requiresSetup = true, concurrentCallsAllowed = false),
}
