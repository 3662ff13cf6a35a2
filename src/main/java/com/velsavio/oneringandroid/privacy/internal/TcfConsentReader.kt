/*
 * Reads consent values stored under fixed IABTCF_ keys in the app's default SharedPreferences and
 * turns them into simple answers. These are whether a vendor or an additional-consent ID is
 * allowed, a padded purpose flag string, and the raw consent string. Preferences are read again on
 * every call. A missing vendor or additional-consent value is logged and reported as no consent.
 */
package com.velsavio.oneringandroid.privacy.internal

import android.content.Context
import androidx.preference.PreferenceManager
import com.velsavio.oneringandroid.logger.base.error
import com.velsavio.oneringandroid.privacy.privacyLogger

internal class TcfConsentReader {

    companion object {
        private const val TC_STRING_KEY = "IABTCF_TCString"
        private const val VENDOR_CONSENTS_KEY = "IABTCF_VendorConsents"
        private const val ADDTL_CONSENT_KEY = "IABTCF_AddtlConsent"
        private const val PURPOSE_CONSENTS_KEY = "IABTCF_PurposeConsents"

        /**
         * Minimum length of the string returned by getPurposeConsents.
         */
        private const val purposeConsentLength = 11

        private const val expectedPartCount = 3
    }

    private fun getAdditionalConsentIds(context: Context): HashSet<Int>? =
        PreferenceManager.getDefaultSharedPreferences(context).run {
            // The stored value must split on "~" into exactly three parts. Only the middle part is
            // read, as dot-separated IDs, and non-numeric tokens are skipped, so "x~1.35.a~y"
            // gives {1, 35}. The return null inside let exits the whole function.
            getString(ADDTL_CONSENT_KEY, null)?.split("~")?.let {
                if (it.size == expectedPartCount) {
                    it[1].split(".").mapNotNull { strId ->
                        strId.toIntOrNull()
                    }.toHashSet()
                } else {
                    this@TcfConsentReader.error(
                        privacyLogger,
                        "Additional Consent String for Ad Technology Providers in not in the correct format"
                    )
                    return null
                }
            } ?: run {
                this@TcfConsentReader.error(
                    privacyLogger,
                    "TCF String is not present in User Defaults. Please ensure CMP dialog has been shown."
                )
                null
            }
        }

    /**
     * Any failure to read the IDs, including a missing or malformed value, gives false.
     */
    fun hasAdditionalConsent(additionalConsentId: Int, context: Context): Boolean =
        getAdditionalConsentIds(context)?.contains(additionalConsentId) ?: false

    fun isVendorConsented(vendorId: Int, context: Context): Boolean {
        // Vendor IDs are one-based, so vendor 1 reads character 0. An ID of zero or below gives a
        // negative index, which getOrNull turns into null and so into false.
        val index = vendorId - 1
        return hasVendorConsentBit(index, context)
    }

    fun getPurposeConsents(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).run {
            getString(PURPOSE_CONSENTS_KEY, "") ?: ""
        }.let { string ->
            StringBuilder(string).apply {
                // Pads with '0' up to purposeConsentLength characters, so "101" becomes
                // "10100000000". Longer strings stay unchanged, and a missing value becomes all
                // '0' characters.
                while (this.length < purposeConsentLength) {
                    this.append('0')
                }
            }.toString()
        }

    /**
     * Returns null when nothing is stored under the key.
     */
    fun getTcString(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(TC_STRING_KEY, null)

    private fun hasVendorConsentBit(index: Int, context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).run {
            // When no vendor string is stored, the function logs and returns false directly. An
            // index past the end of the string also gives false.
            getString(VENDOR_CONSENTS_KEY, null) ?: run {
                this@TcfConsentReader.error(
                    privacyLogger,
                    "TCF String is not present in User Defaults. Please ensure CMP dialog has been shown."
                )
                return false
            }
        }.getOrNull(index) == '1'
}
