/*
 * Plain stand-in for the MAds ad-mediation SDK (an ad service; not part of this build). It reaches
 * no network: initialize checks the app key and sets up a mediation manager without ad networks,
 * which holds the setup, the data-protection policy and the user id. The outcome reaches the
 * listener on the main looper, as the SDK reports it.
 */
package com.velsavio.madsandroidsdk.mediation

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velsavio.madsandroidsdk.base.listener.IMAdsInitializationListener
import com.velsavio.madsandroidsdk.base.listener.InitializationFailure
import com.velsavio.madsandroidsdk.parameters.MAdsSetup
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicy
import com.velsavio.madsandroidsdk.privacy.NoDataProtectionPolicy

enum class Mediation(val mediationName: String) {
    AdMob("AdMob"),
    AppLovin("AppLovin"),
    IronSource("IronSource")
}

class MediationManager internal constructor(val mediation: Mediation?, val setup: MAdsSetup) {
    private var initialized = false
    var appliedPolicy: DataProtectionPolicy? = null
        private set
    var appliedUserId: String? = null
        private set

    fun isInitialized(): Boolean = initialized

    fun setDataProtectionPolicy(policy: DataProtectionPolicy) {
        appliedPolicy = policy
    }

    fun setUserId(userId: String) {
        appliedUserId = userId
    }

    /** No ad network stands behind the stand-in, so the debugger only logs its mediation. */
    fun showDebugger() {
        Log.i("MAds", "Mediation debugger: ${mediation?.mediationName}, no ad networks")
    }

    internal fun completeInitialization() {
        initialized = true
    }
}

class SdkState {
    fun initialize(setup: MAdsSetup, listener: IMAdsInitializationListener) {
        val main = Handler(Looper.getMainLooper())
        if (setup.madsAppKey.isEmpty()) {
            main.post { listener.onFailedToInitialize(InitializationFailure("InvalidAppKey", "The app key is empty")) }
            return
        }
        dataProtectionPolicy = setup.dataProtectionPolicy.apply {
            coppaEnabled = setup.childrenPrivacyProtection == true
            ironSourceGoogleFamilySDKEnabled = setup.ironSourceGoogleFamilySDK
        }
        // The stand-in has no mediation config to fetch; it mediates under the first mediation.
        val manager = MediationManager(Mediation.AdMob, setup)
        manager.setDataProtectionPolicy(dataProtectionPolicy)
        userId?.let { manager.setUserId(it) }
        mediationManager = manager
        main.post {
            manager.completeInitialization()
            listener.onInitialized()
        }
    }

    companion object {
        var mediationManager: MediationManager? = null
        var dataProtectionPolicy: DataProtectionPolicy = NoDataProtectionPolicy()
        var userId: String? = null
    }
}
