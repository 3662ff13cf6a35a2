/*
 * Robolectric tests of BaconWrapper's consent calls as the scripts make them. Each result is
 * captured by Recorder as one space-joined line and compared as a string. Every call passes a
 * callback. await then pumps the main looper until that callback records something, and clears it
 * so each assertion consumes one result. Consent inputs come from the test device geography set
 * before setup and from IAB TCF strings written to the default SharedPreferences.
 */
package com.velsavio.bacon.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.ump.UserMessagingPlatform;
import com.velsavio.baconandroidsdk.internal.api.ApiGuard;
import com.velsavio.baconandroidsdk.internal.api.ApiType;
import com.velsavio.baconandroidsdk.internal.api.SdkWrapper;
import com.velsavio.baconandroidsdk.model.Failure;

import java.lang.reflect.Field;
import java.util.Map;

import com.tellelix.LaunchTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaconWrapperTest {
    /**
     * Geography codes passed to setTestDeviceGeography. The log check below shows EEA arriving at
     * the messaging platform as debug geography 1.
     */
    private static final int EEA = 1;
    private static final int NOT_EEA = 2;
    /**
     * The consent-mode map as it prints when appended to the record, with all four entries 0.
     */
    private static final String NONE = "{analyticsStorage=0, adStorage=0, adUserData=0, adPersonalization=0}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder callback = new Recorder();
    private Activity activity;

    /** Records the last callback, marked when it did not arrive on the main thread. */
    static class Recorder implements UnityConsentCallback {
        /**
         * Null means no callback yet; await sets it back to null after reading.
         */
        String last;

        private void record(String name, Object... values) {
            // Every expected string lacks the OFF-MAIN prefix, so any callback delivered off the
            // main looper fails its assertion.
            StringBuilder s = new StringBuilder(Looper.myLooper() == Looper.getMainLooper() ? name : "OFF-MAIN " + name);
            // Each value is appended after a space, so an empty TC string leaves a trailing space,
            // as in "data 2 2 {...} ". In a failure record, the empty TC string followed by the
            // code gives two spaces in a row.
            for (Object v : values) s.append(' ').append(v);
            last = s.toString();
        }

        @Override public void onSetupSuccess(int u, int r, Map<String, Integer> m, String tcf) { record("setup", u, r, m, tcf); }
        @Override public void onSetupFailure(int code, String message) { record("setupFailure", code, message); }
        @Override public void onConsentDataSuccess(int u, int r, Map<String, Integer> m, String tcf) { record("data", u, r, m, tcf); }
        @Override public void onConsentDataFailure(int code, String message) { record("dataFailure", code, message); }
        @Override public void onRequestConsentFormIfRequiredSuccess(int u, int r, Map<String, Integer> m, String tcf) { record("request", u, r, m, tcf); }
        @Override public void onRequestConsentFormIfRequiredFailure(int u, int r, Map<String, Integer> m, String tcf, int code, String message) { record("requestFailure", u, r, m, tcf, code, message); }
        @Override public void onManageConsentFormSuccess(int u, int r, Map<String, Integer> m, String tcf) { record("manage", u, r, m, tcf); }
        @Override public void onManageConsentFormFailure(int u, int r, Map<String, Integer> m, String tcf, int code, String message) { record("manageFailure", u, r, m, tcf, code, message); }
    }

    @Before
    public void start() throws Exception {
        activity = LaunchTest.launch(app);
        // Process-wide state that outlives a test under Robolectric.
        UserMessagingPlatform.getConsentInformation(app).reset();
        // Reflection clears ApiGuard's private flag, so every test starts as if setup never ran
        // and pre-setup calls fail as expected.
        Field setupComplete = ApiGuard.class.getDeclaredField("setupComplete");
        setupComplete.setAccessible(true);
        setupComplete.set(ApiGuard.INSTANCE, false);
    }

    /** Runs main-thread work until a callback arrives; IO work runs meanwhile on its own threads. */
    private String await() throws InterruptedException {
        return await(callback);
    }

    private String await(Recorder callback) throws InterruptedException {
        // At most 1000 rounds of idling plus a 5 ms sleep gives about a 5-second ceiling. On
        // timeout it returns null, which fails the string comparison.
        for (int i = 0; i < 1000 && callback.last == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping only while nothing has arrived gives background threads time to post their
            // results to the main looper.
            if (callback.last == null) Thread.sleep(5);
        }
        String result = callback.last;
        // Clearing here makes the next await wait for a new callback instead of returning the old
        // one.
        callback.last = null;
        return result;
    }

    private String setup(int geography) throws Exception {
        // The geography is set before setup, so the setup about to run uses it.
        BaconWrapper.setTestDeviceGeography(activity, geography);
        // A collection here must not lose what the scripts set.
        System.gc();
        BaconWrapper.setup(activity, false, callback);
        return await();
    }

    private void store(String key, String value) {
        // commit writes synchronously, so the value is stored before the next wrapper call reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    @Test
    public void setupOutsideEeaSucceedsWithConsentNotRequired() throws Exception {
        store("IABTCF_TCString", "CQtcf");
        // Outside the EEA, setup reports 1 1 and passes the stored TC string through as the last
        // value.
        assertEquals("setup 1 1 " + NONE + " CQtcf", setup(NOT_EEA));
    }

    @Test
    public void consentDataFailsBeforeSetupThenGivesData() throws Exception {
        BaconWrapper.consentData(activity, callback);
        // Before setup, the failure carries CONSENT_NOT_INITIALIZED's code and message. After an
        // EEA setup, the same call gives 2 2 and an empty TC string.
        assertEquals("dataFailure " + Failure.FailureType.CONSENT_NOT_INITIALIZED.getCode() + " "
                + Failure.FailureType.CONSENT_NOT_INITIALIZED.getMessage(), await());
        setup(EEA);
        BaconWrapper.consentData(activity, callback);
        assertEquals("data 2 2 " + NONE + " ", await());
    }

    @Test
    public void overlappingConsentDataCallsEachGetData() throws Exception {
        setup(NOT_EEA);
        Recorder first = new Recorder();
        // registry is read as a static field of SdkWrapper, and the test thread then holds that
        // registry's lock object's monitor. Any result delivery that needs the lock must wait
        // until both calls are made.
        Field registry = SdkWrapper.class.getDeclaredField("registry");
        registry.setAccessible(true);
        Field lock = registry.getType().getDeclaredField("lock");
        lock.setAccessible(true);
        synchronized (lock.get(registry.get(null))) { // both calls in before either result
            BaconWrapper.consentData(activity, first);
            BaconWrapper.consentData(activity, callback);
        }
        // Each recorder receives its own data result; neither call is dropped.
        assertEquals("data 1 1 " + NONE + " ", await());
        assertEquals("data 1 1 " + NONE + " ", await(first));
    }

    @Test
    public void repeatedFormRequestWhileOneRunsLeavesItsListener() throws Exception {
        setup(EEA);
        BaconWrapper.requestConsentFormIfRequired(activity, callback);
        // Marking REQUEST as running makes the second call arrive while the first counts as in
        // progress. The first callback must still get its result, and the second recorder's
        // outcome is not checked.
        ApiType.REQUEST.setRunning(true); // the first request is still in the guard
        BaconWrapper.requestConsentFormIfRequired(activity, new Recorder());
        ApiType.REQUEST.setRunning(false);
        assertEquals("request 4 2 " + NONE + " ", await());
    }

    @Test
    public void requestFormShowsOnlyWhenRequiredAndReadsPurposeBits() throws Exception {
        // Setup runs again before each request. The two stored purpose strings differ in one
        // position, and the first reported value changes from 3 to 4 with it.
        setup(NOT_EEA);
        BaconWrapper.requestConsentFormIfRequired(activity, callback);
        assertEquals("request 1 1 " + NONE + " ", await());

        setup(EEA);
        store("IABTCF_PurposeConsents", "11111111111");
        BaconWrapper.requestConsentFormIfRequired(activity, callback);
        assertTrue(await().startsWith("request 3 2 "));

        setup(EEA);
        store("IABTCF_PurposeConsents", "11111111101");
        BaconWrapper.requestConsentFormIfRequired(activity, callback);
        assertTrue(await().startsWith("request 4 2 "));
    }

    @Test
    public void manageShowsConsentFormThenPrivacyOptions() throws Exception {
        setup(EEA);
        // In the EEA, both manage calls succeed with 4 2. Outside it, the first succeeds with 4 1
        // and the second fails. Its message wraps the messaging platform's error that no privacy
        // options form is required. The two spaces come from the empty TC string.
        BaconWrapper.manageConsentForm(activity, callback);
        assertEquals("manage 4 2 " + NONE + " ", await());
        BaconWrapper.manageConsentForm(activity, callback);
        assertEquals("manage 4 2 " + NONE + " ", await());

        setup(NOT_EEA);
        BaconWrapper.manageConsentForm(activity, callback);
        assertEquals("manage 4 1 " + NONE + " ", await());
        BaconWrapper.manageConsentForm(activity, callback);
        String failure = await();
        assertTrue(failure, failure.startsWith("manageFailure 4 1 " + NONE + "  "
                + Failure.FailureType.CONSENT_FORM_SHOW_FAILURE.getCode() + " \nBacon SDK: [errCode: "));
        assertTrue(failure, failure.endsWith("Google UMP SDK: [errCode: 3, msg: Privacy options form is not required.]"));
    }

    @Test
    public void finishingActivityGivesInvalidState() throws Exception {
        setup(EEA);
        // Requesting a form on a finishing activity fails with CONSENT_UI_INVALID_STATE, still
        // reporting 2 2.
        activity.finish();
        BaconWrapper.requestConsentFormIfRequired(activity, callback);
        assertEquals("requestFailure 2 2 " + NONE + "  " + Failure.FailureType.CONSENT_UI_INVALID_STATE.getCode() + " "
                + Failure.FailureType.CONSENT_UI_INVALID_STATE.getMessage(), await());
    }

    @Test
    public void debugGeographyAndTestDevicesShapeNextSetup() throws Exception {
        // The advertising id hashes are set before setup, and the first messaging-platform log
        // entry lists them with the debug geography. A later non-EEA setup goes back to 1 1.
        BaconWrapper.setTestDeviceAdvertisingIdentifiers(activity, new String[] {"HASH-A", "HASH-B"});
        assertTrue(setup(EEA).startsWith("setup 2 2 "));
        assertTrue(ShadowLog.getLogsForTag("UserMessagingPlatform").get(0).msg
                .contains("debug geography 1, test devices [HASH-A, HASH-B]"));
        assertTrue(setup(NOT_EEA).startsWith("setup 1 1 "));
    }

    @Test
    public void consentModeFollowsStoredPurposesAndGoogleVendor() throws Exception {
        setup(NOT_EEA);
        // The vendor string has a single 1 at index 754. With these purposes it grants every
        // consent-mode entry but adUserData. Flipping only that index to 0, with all earlier ones
        // 1, drops every entry back to 0.
        store("IABTCF_PurposeConsents", "1111000000");
        store("IABTCF_VendorConsents", "0".repeat(754) + "1");
        BaconWrapper.consentData(activity, callback);
        assertEquals("data 1 1 {analyticsStorage=1, adStorage=1, adUserData=0, adPersonalization=1} ", await());

        store("IABTCF_VendorConsents", "1".repeat(754) + "0");
        BaconWrapper.consentData(activity, callback);
        assertEquals("data 1 1 " + NONE + " ", await());
    }
}
