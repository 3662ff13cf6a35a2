/*
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK, which no registry here serves:
 * a loaded consent form. Showing it makes the consent obtained and dismisses it with no error; it
 * stores no IAB TCF values (a real consent dialog does).
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        consentInformation.setObtained();
        listener.onConsentFormDismissed(null);
    }
}
