/*
 * Holds one consent result: the user's consent, the region requirement, the consent mode flags and
 * the TCF string. It is the value delivered to the setup, form and consent data listeners.
 */
package com.velsavio.baconandroidsdk.model

public class ConsentData(
    public val userConsent: UserConsent,
    public val regionConsentRequirement : RegionConsentRequirement,
    public val consentMode: ConsentMode,
    public val tcfString: String
) {
    /**
     * userConsent and regionConsentRequirement are compared by identity, while consentMode and
     * tcfString use equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConsentData) return false

        if (userConsent !== other.userConsent) return false
        if (regionConsentRequirement !== other.regionConsentRequirement) return false
        if (consentMode != other.consentMode) return false
        if (tcfString != other.tcfString) return false

        return true
    }

    /**
     * Combines the same four fields as equals, multiplying by 31 at each step.
     */
    override fun hashCode(): Int {
        var result = userConsent.hashCode()
        result = 31 * result + regionConsentRequirement.hashCode()
        result = 31 * result + consentMode.hashCode()
        result = 31 * result + tcfString.hashCode()
        return result
    }

    override fun toString(): String {
        return "ConsentData(userConsent=$userConsent, regionConsentRequirement=$regionConsentRequirement, consentMode=$consentMode, tcfString=$tcfString)"
    }


}
