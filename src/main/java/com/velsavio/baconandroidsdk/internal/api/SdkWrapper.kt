/*
 * Backs the public SDK calls: each wraps its listener in an ApiCallback and passes a block through
 * ApiGuard, and that block registers the callback and schedules ConsentFlow work on IO.
 * ConsentFlow reports back through the complete and fail methods, which resolve the callback from
 * the registry slot of that ApiType, so results reach the latest registered listener. DATA skips
 * both ConsentFlow and the registry. Guard failures go straight to the call's own callback.
 */
package com.velsavio.baconandroidsdk.internal.api

import android.app.Activity
import android.content.Context
import com.velsavio.baconandroidsdk.internal.log.SdkLoggerHolder
import com.velsavio.baconandroidsdk.internal.ump.ConsentFlow
import com.velsavio.baconandroidsdk.listener.ConsentDataListener
import com.velsavio.baconandroidsdk.listener.ConsentFormListener
import com.velsavio.baconandroidsdk.listener.SetupListener
import com.velsavio.baconandroidsdk.model.Failure

internal object SdkWrapper {
    /**
     * Holds one slot per ApiType for the whole process, since SdkWrapper is an object.
     */
    private val registry = ApiCallbackRegistry()

    /**
     * Always logs a warning and returns false, leaving guard and registry state unchanged.
     */
    fun reset(context: Context): Boolean {
        SdkLoggerHolder.getLogger()
            .warn( "Unexpected API call 'reset' on non debug build.", "BaconSDK::SDKWrapper")
        return false
    }

    fun setup(activity: Activity, underAgeOfConsent: Boolean, listener: SetupListener) {
        // Registered only once the guard lets the call run, so a skipped duplicate call does not
        // replace the listener of the call in flight; a guard failure reaches this one directly.
        val callback = setupCallbackOf(listener, activity)
        val failure = ApiGuard.execute(ApiType.SETUP) {
            registry.register(ApiType.SETUP, callback)
            runSetup(activity, underAgeOfConsent)
        }
        // Null both after the block ran and when a SETUP already in flight made the guard skip it,
        // so in the latter case this listener is never called.
        failure?.let { callback.onFailure(it) }
    }

    fun requestConsentForm(activity: Activity, listener: ConsentFormListener) {
        val callback = consentFormCallbackOf(listener, activity)
        // Registering inside the block means only a call that passes the guard takes the REQUEST
        // slot; completeRequest and failRequest later read that slot.
        val failure = ApiGuard.execute(ApiType.REQUEST) {
            registry.register(ApiType.REQUEST, callback)
            scheduleConsentForm(activity)
        }
        failure?.let { callback.onFailure(it) }
    }

    /**
     * DATA passes the setup check and then reports success from IO. The callback reads consent
     * data, so there is no ConsentFlow call and no failure path. DATA calls may overlap, so each
     * completes its own callback rather than a registry slot.
     */
    fun requestConsentData(activity: Activity, listener: ConsentDataListener) {
        val callback = consentDataCallbackOf(listener, activity)
        val failure = ApiGuard.execute(ApiType.DATA) {
            scheduleDataCompletion(callback)
        }
        failure?.let { callback.onFailure(it) }
    }

    fun manageConsent(activity: Activity, listener: ConsentFormListener) {
        val callback = consentFormCallbackOf(listener, activity)
        // Same pattern as requestConsentForm, using the MANAGE slot and the manage form flow.
        val failure = ApiGuard.execute(ApiType.MANAGE) {
            registry.register(ApiType.MANAGE, callback)
            scheduleManage(activity)
        }
        failure?.let { callback.onFailure(it) }
    }

    private fun runSetup(activity: Activity, underAgeOfConsent: Boolean) {
        // ConsentFlow.initialize is started on IO; its outcome reaches the SETUP slot, whose
        // callback then posts to main.
        runOnIo { setupConsentInfo(activity, underAgeOfConsent) }
    }

    private fun setupConsentInfo(activity: Activity, underAgeOfConsent: Boolean) {
        // The method references bind results to the SETUP slot at report time, not to the callback
        // of this particular call.
        ConsentFlow.initialize(
            activity = activity,
            underAgeOfConsent = underAgeOfConsent,
            onSuccess = ::completeSetup,
            onFailure = ::failSetup
        )
    }

    private fun scheduleConsentForm(activity: Activity) {
        runOnIo { showConsentForm(activity) }
    }

    private fun showConsentForm(activity: Activity) {
        ConsentFlow.showConsentFormIfRequired(
            activity = activity,
            onSuccess = ::completeRequest,
            onFailure = ::failRequest
        )
    }

    private fun scheduleManage(activity: Activity) {
        runOnIo { showManageForm(activity) }
    }

    private fun showManageForm(activity: Activity) {
        ConsentFlow.showOrManageConsentForm(
            activity = activity,
            onSuccess = ::completeManage,
            onFailure = ::failManage
        )
    }

    private fun scheduleDataCompletion(callback: ApiCallback) {
        runOnIo { completeData(callback) }
    }

    private fun completeSetup() {
        registry.complete(ApiType.SETUP)
    }

    /**
     * Runs on IO, so ConsentDataCallback reads consent data off the main schedule before posting.
     */
    private fun completeData(callback: ApiCallback) {
        callback.onSuccess()
    }

    private fun completeRequest() {
        registry.complete(ApiType.REQUEST)
    }

    private fun completeManage() {
        registry.complete(ApiType.MANAGE)
    }

    private fun failSetup(failure: Failure) {
        registry.fail(ApiType.SETUP, failure)
    }

    private fun failRequest(failure: Failure) {
        registry.fail(ApiType.REQUEST, failure)
    }

    private fun failManage(failure: Failure) {
        registry.fail(ApiType.MANAGE, failure)
    }
}
