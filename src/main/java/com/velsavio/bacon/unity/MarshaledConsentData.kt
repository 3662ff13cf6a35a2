/*
 * Holds ConsentData flattened into enum ordinals, a 0/1 flag map and the TCF string.
 */
package com.velsavio.bacon.unity

data class MarshaledConsentData(
    val userConsent: Int,
    val regionConsentRequirement: Int,
    val consentMode: Map<String, Int>,
    val tcfString: String
)
