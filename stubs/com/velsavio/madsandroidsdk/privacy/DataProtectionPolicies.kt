/*
 * Plain stand-in for the MAds ad-mediation SDK (an ad service; not part of this build): the
 * data-protection policies, plain holders of the consent and the COPPA and family-SDK flags.
 */
package com.velsavio.madsandroidsdk.privacy

abstract class DataProtectionPolicy {
    var coppaEnabled: Boolean = false
    var ironSourceGoogleFamilySDKEnabled: Boolean = false
}

class NoDataProtectionPolicy : DataProtectionPolicy()

class DataProtectionPolicyGDPR(val optIn: Boolean) : DataProtectionPolicy()

class DataProtectionPolicyDoNotSell(val optOut: Boolean) : DataProtectionPolicy()
