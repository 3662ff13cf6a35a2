package com.velsavio.madsunityplugin

/**
 * Receives the outcome of MAdsSDKWrapper.initialize; the game's scripts implement it. Exactly one
 * of the two methods is called per initialize.
 */
interface MAdsSDKInitialisationCallback {
    fun onInitialisationCompleted()

    /**
     * error is the SDK's failure reason and message joined by ": ".
     */
    fun onInitialisationFailed(error: String)
}
