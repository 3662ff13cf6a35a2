/*
 * Turns a string of purpose consent flags into a GoogleConsentMode. It reads one character per
 * TcfPurpose, using the purpose's ordinal as the index, and grants each signal only if all of its
 * purposes read '1'. When the vendor flag is false, it returns a default GoogleConsentMode before
 * the string is read.
 */
package com.velsavio.oneringandroid.privacy.internal

import com.velsavio.oneringandroid.logger.base.debug
import com.velsavio.oneringandroid.privacy.GoogleConsentMode
import com.velsavio.oneringandroid.privacy.privacyLogger

class ConsentModeMapper {

    fun buildConsentMode(purposeConsentStr: String, isGoogleVendorEnabled: Boolean): GoogleConsentMode {
        debug(privacyLogger, "Purpose consent bits: $purposeConsentStr")
        if (!isGoogleVendorEnabled) return GoogleConsentMode()
        // A string shorter than the number of TcfPurpose entries makes this indexing throw. Only
        // '1' counts as consent, so '0' or any other character means false.
        val purposeToPurposeEnabled = TcfPurpose.entries.associateWith { purpose ->
            purposeConsentStr[purpose.ordinal] == '1'
        }
        debug(
            privacyLogger, "Purpose consent purposes: " + purposeToPurposeEnabled.entries.joinToString(
                prefix = "Purpose consents [",
                separator = ",",
                postfix = "\n]",
                transform = { "\n\t${it.key} = ${it.value}" }
            )
        )

        // Ad storage and analytics storage depend on the same single purpose, so they always come
        // out equal.
        return GoogleConsentMode(
            adStorage = TcfPurpose.STORE_AND_OR_ACCESS_INFORMATION_ON_A_DEVICE_1.let { purpose ->
                areAllEnabled(purposeToPurposeEnabled, purpose)
            },
            analyticsStorage = TcfPurpose.STORE_AND_OR_ACCESS_INFORMATION_ON_A_DEVICE_1.let { purpose ->
                areAllEnabled(purposeToPurposeEnabled, purpose)
            },
            adUserData = areAllEnabled(
                purposeToPurposeEnabled,
                TcfPurpose.USE_LIMITED_DATA_TO_SELECT_ADVERTISING_2,
                TcfPurpose.MEASURE_ADVERTISING_PERFORMANCE_7,
                TcfPurpose.UNDERSTAND_AUDIENCES_THROUGH_STATISTICS_OR_COMBINATIONS_OF_DATA_FROM_DIFFERENT_SOURCES_9
            ),
            adPersonalization = areAllEnabled(
                purposeToPurposeEnabled,
                TcfPurpose.CREATE_PROFILES_FOR_PERSONALISED_ADVERTISING_3,
                TcfPurpose.USE_PROFILES_TO_SELECT_PERSONALISED_ADVERTISING_4
            )
        ).also {
            debug(privacyLogger, "Consent Mode: $it")
        }

    }

    /**
     * A purpose missing from the map counts as not enabled, and an empty purpose list gives false
     * rather than true.
     */
    private fun areAllEnabled(
        purposeToPurposeEnabled: Map<TcfPurpose, Boolean>,
        vararg purposes: TcfPurpose
    ): Boolean =
        purposes.isNotEmpty() && purposes.all { purposeToPurposeEnabled[it] == true }
}
