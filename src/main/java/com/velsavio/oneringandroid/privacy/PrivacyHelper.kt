package com.velsavio.oneringandroid.privacy

import android.content.Context
import com.velsavio.oneringandroid.privacy.internal.ConsentModeMapper
import com.velsavio.oneringandroid.privacy.internal.TcfConsentReader

object PrivacyHelper {
    /** Google's vendor id in the IAB TCF global vendor list. */
    private const val GOOGLE_VENDOR_ID = 755

    /**
     * Consent mode from the IAB TCF purpose consents, granted only where Google has vendor consent.
     */
    fun getGoogleConsentMode(context: Context): GoogleConsentMode {
        val reader = TcfConsentReader()
        return ConsentModeMapper().buildConsentMode(
            reader.getPurposeConsents(context),
            reader.isVendorConsented(GOOGLE_VENDOR_ID, context)
        )
    }
}
