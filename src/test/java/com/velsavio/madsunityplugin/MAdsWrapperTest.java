/*
 * Robolectric tests of the MAds wrappers the scripts call. MAdsSDKWrapper handles initialisation,
 * data protection policy and user id, and MAdsAdsManagementWrapper loads, shows and releases ads
 * by an integer format. InitCallback and AdEvents turn each callback into a string in arrival
 * order, so most tests compare the whole event log at the end. reset clears the process-wide
 * mediation manager and any ads left by a previous test. Results arrive through the main looper,
 * so tests idle it before checking.
 */
package com.velsavio.madsunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsavio.madsandroidsdk.base.MediationAdInfo;
import com.velsavio.madsandroidsdk.base.adunit.BannersAdHandler;
import com.velsavio.madsandroidsdk.mediation.MediationManager;
import com.velsavio.madsandroidsdk.mediation.SdkState;
import com.velsavio.madsandroidsdk.parameters.ContentRating;
import com.velsavio.madsandroidsdk.parameters.MAdsSetup;
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicy;
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyDoNotSell;
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR;
import com.velsavio.madsandroidsdk.utils.BannerPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MAdsWrapperTest {
    /** The scripts' initialisation callback: records what reaches it. */
    static class InitCallback implements MAdsSDKInitialisationCallback {
        /**
         * Calls in arrival order, one string each.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onInitialisationCompleted() { calls.add("completed"); }

        @Override public void onInitialisationFailed(String error) { calls.add("failed " + error); }
    }

    /** The scripts' ad event callback: each event as "name format [details]". */
    static class AdEvents implements MAdsAdsAdEventCallback {
        final List<String> calls = new ArrayList<>();

        @Override public void onAdLoaded(int f, String unit, String request, String network, String placement) {
            // Only whether a request id arrived is kept, so expected strings need no generated
            // value.
            calls.add("loaded " + f + " " + unit + " " + network + " " + placement + " " + (request != null));
        }

        @Override public void onAdFailedToLoad(int f, String request, String error) {
            calls.add("loadFailed " + f + " " + error + " " + (request != null));
        }

        @Override public void onAdShown(int f, String unit, String request, String network, String placement, String entry, double postBid) {
            // Only the placement entry and post-bid value are kept for shown events.
            calls.add("shown " + f + " " + entry + " " + postBid);
        }

        @Override public void onAdShowFailed(int f, String unit, String request, String network, String placement, String entry, String error) {
            calls.add("showFailed " + f + " " + entry + " " + error);
        }

        @Override public void onAdClicked(int f, String unit, String request, String network, String placement, String entry) {
            calls.add("clicked " + f + " " + entry);
        }

        @Override public void onAdImpressionRegistered(int f, String unit, String request, String network, String placement, String entry,
                String currency, double revenue, double postBid) {
            calls.add("impression " + f + " " + entry + " " + currency + " " + revenue + " " + postBid);
        }

        @Override public void onAdDismissed(int f, String unit, String request, String network, String placement, String entry) {
            calls.add("dismissed " + f + " " + entry);
        }

        @Override public void onAdRewarded(int f, String unit, String request, String network, String placement, String entry) {
            calls.add("rewarded " + f + " " + entry);
        }

        @Override public void onAdExpanded(int f, String unit, String request, String network, String placement, String entry) {
            calls.add("expanded " + f + " " + entry);
        }

        @Override public void onAdCollapsed(int f, String unit, String request, String network, String placement, String entry) {
            calls.add("collapsed " + f + " " + entry);
        }
    }

    private final InitCallback init = new InitCallback();
    private final AdEvents events = new AdEvents();

    @Before
    public void reset() {
        // The SDK and the handlers are process-wide objects: start every test uninitialised and empty.
        SdkState.Companion.setMediationManager(null);
        MAdsAdsManagementWrapper.setAdEventListener(events);
        // Formats 1, 2 and 4 are the banner, interstitial and rewarded units, as the loaded
        // events' unit names show.
        MAdsAdsManagementWrapper.removeBanner(1);
        MAdsAdsManagementWrapper.release(2);
        MAdsAdsManagementWrapper.release(4);
    }

    private static void idle() {
        // Runs every main-looper task that is due, delivering pending callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize(String appKey, int childrenProtection, int contentRating, String segmentationJson) {
        Map<String, String> segments = new HashMap<>();
        segments.put("cohort", "b");
        // initialize returns true even for an empty app key. The failure comes only through the
        // callback once the looper idles.
        assertTrue(MAdsSDKWrapper.initialize(init, appKey, childrenProtection, true, contentRating, "players",
                segments, false, true, "ad-id", "android-id", segmentationJson));
        idle();
    }

    private static MAdsSetup setup() {
        // Reads the setup stored by the most recent initialize; this needs a manager to exist.
        return SdkState.Companion.getMediationManager().getSetup();
    }

    @Test
    public void initializeCompletesAndCarriesTheSetup() {
        assertFalse(MAdsSDKWrapper.isInitialized());
        // Before initialisation the mediation name is empty and the debugger writes nothing under
        // the MAds tag.
        assertEquals("", MAdsSDKWrapper.getMediationName());
        ShadowLog.clear();
        MAdsSDKWrapper.showMediationDebugger();
        assertTrue(ShadowLog.getLogsForTag("MAds").isEmpty());

        // Children protection 1 becomes true, content rating 2 becomes ContentRating.T, and the
        // JSON level ends up in the segmentation values.
        initialize("app-key", 1, 2, "{\"level\":3}");
        assertEquals(Arrays.asList("completed"), init.calls);
        assertTrue(MAdsSDKWrapper.isInitialized());
        assertEquals("AdMob", MAdsSDKWrapper.getMediationName());
        MAdsSetup setup = setup();
        assertEquals(true, setup.getChildrenPrivacyProtection());
        assertEquals(ContentRating.T, setup.getContentRating());
        assertEquals("players", setup.getMediationSegmentName());
        assertEquals("b", setup.getMediationSegments().get("cohort"));
        assertTrue(setup.getTestMode());
        assertEquals(3, setup.getSegmentation().getValues().get("level"));

        MAdsSDKWrapper.setUserId("player-7");
        assertEquals("player-7", SdkState.Companion.getMediationManager().getAppliedUserId());
        MAdsSDKWrapper.showMediationDebugger();
        // Once initialised, the debugger call writes one MAds log entry.
        assertEquals(1, ShadowLog.getLogsForTag("MAds").size());
    }

    @Test
    public void emptyAppKeyFailsWithReasonAndMessage() {
        initialize("", 1, 0, null);
        // The failure reaches the scripts as the reason, a colon, then the message.
        assertEquals(Arrays.asList("failed InvalidAppKey: The app key is empty"), init.calls);
        assertFalse(MAdsSDKWrapper.isInitialized());
    }

    @Test
    public void lastPolicyCalledIsBuiltAndHeldWithFlagsCarriedOver() {
        // Both policy calls come before initialisation, and only the last one, do-not-sell with
        // opt-out false, is built into the setup. The manager holds the same object.
        MAdsSDKWrapper.setGDPRDataProtection(true);
        MAdsSDKWrapper.setDoNotSellDataProtection(false);
        initialize("app-key", 1, 0, null);
        DataProtectionPolicy built = setup().getDataProtectionPolicy();
        assertFalse(((DataProtectionPolicyDoNotSell) built).getOptOut());
        assertSame(built, SdkState.Companion.getMediationManager().getAppliedPolicy());
        // The COPPA flag follows the children protection of 1 passed to initialize, and the family
        // flag is set alongside it.
        assertTrue(built.getCoppaEnabled());
        assertTrue(built.getIronSourceGoogleFamilySDKEnabled());

        // After initialisation, a policy call replaces the held policy directly, keeping the flags
        // of the one before.
        MAdsSDKWrapper.setGDPRDataProtection(true);
        DataProtectionPolicy held = SdkState.Companion.getMediationManager().getAppliedPolicy();
        assertTrue(((DataProtectionPolicyGDPR) held).getOptIn());
        assertTrue(held.getCoppaEnabled());
        assertTrue(held.getIronSourceGoogleFamilySDKEnabled());

        // A later initialize builds the GDPR policy the last call chose.
        initialize("app-key", 0, 0, null);
        DataProtectionPolicy rebuilt = setup().getDataProtectionPolicy();
        assertTrue(((DataProtectionPolicyGDPR) rebuilt).getOptIn());
        assertFalse(rebuilt.getCoppaEnabled());
    }

    @Test
    public void fullScreenAdsLoadAndShowWithEventsTaggedByFormat() {
        initialize("app-key", 2, 0, null);
        // loadAd reports loading at once but readiness only after idling. A show then runs to
        // dismissal, after which the ad is no longer ready.
        assertTrue(MAdsAdsManagementWrapper.loadAd(2));
        assertTrue(MAdsAdsManagementWrapper.isLoading(2));
        assertFalse(MAdsAdsManagementWrapper.isReady(2));
        idle();
        assertFalse(MAdsAdsManagementWrapper.isLoading(2));
        assertTrue(MAdsAdsManagementWrapper.isReady(2));
        assertEquals(0.0, MAdsAdsManagementWrapper.getBestAdValue(2), 0.0);
        assertTrue(MAdsAdsManagementWrapper.showAd(2, "level-end", null));
        assertTrue(MAdsAdsManagementWrapper.isShowing(2));
        idle();
        assertFalse(MAdsAdsManagementWrapper.isShowing(2));
        assertFalse(MAdsAdsManagementWrapper.isReady(2));

        MAdsAdsManagementWrapper.loadAd(4);
        idle();
        // The rewarded show takes a token map, and its log adds a rewarded event between
        // impression and dismissal.
        HashMap<String, String> token = new HashMap<>();
        token.put("coins", "50");
        MAdsAdsManagementWrapper.showAd(4, "shop", token);
        idle();
        assertEquals(Arrays.asList(
                "loaded 2 app-key/Interstitial AdMob Interstitial true",
                "shown 2 level-end 0.0", "impression 2 level-end USD 0.0 0.0", "dismissed 2 level-end",
                "loaded 4 app-key/RewardedVideo AdMob RewardedVideo true",
                "shown 4 shop 0.0", "impression 4 shop USD 0.0 0.0", "rewarded 4 shop", "dismissed 4 shop"),
                events.calls);
    }

    @Test
    public void failuresReleaseAndUnknownFormat() {
        // Loading before initialisation sends a load failure and leaves the format not ready.
        MAdsAdsManagementWrapper.loadAd(4);
        idle();
        assertFalse(MAdsAdsManagementWrapper.isReady(4));

        initialize("app-key", 2, 0, null);
        // The null placement shows up as an empty entry, hence the two spaces in "showFailed 2  No
        // ad is loaded".
        MAdsAdsManagementWrapper.showAd(2, null, null);
        MAdsAdsManagementWrapper.loadAd(2);
        idle();
        // Release clears readiness. Releasing format 4 before idling means no loaded event for it
        // reaches the log.
        MAdsAdsManagementWrapper.release(2);
        assertFalse(MAdsAdsManagementWrapper.isReady(2));
        MAdsAdsManagementWrapper.loadAd(4);
        MAdsAdsManagementWrapper.release(4);
        idle();
        assertFalse(MAdsAdsManagementWrapper.isReady(4));
        assertEquals(Arrays.asList("loadFailed 4 The SDK is not initialized true", "showFailed 2  No ad is loaded",
                "loaded 2 app-key/Interstitial AdMob Interstitial true"), events.calls);

        events.calls.clear();
        // Formats 3 and 0 get false or 0 back and produce no events at all.
        assertFalse(MAdsAdsManagementWrapper.loadAd(3));
        assertFalse(MAdsAdsManagementWrapper.showAd(0, "x", null));
        assertFalse(MAdsAdsManagementWrapper.showBanner(3, "x", 0, 1f, 1f));
        assertFalse(MAdsAdsManagementWrapper.isReady(3));
        assertFalse(MAdsAdsManagementWrapper.isHidden(3));
        assertEquals(0.0, MAdsAdsManagementWrapper.getBestAdValue(3), 0.0);
        idle();
        assertTrue(events.calls.isEmpty());
    }

    @Test
    public void bannerTakesPositionAndSizeThenShowsHidesAndGoes() {
        initialize("app-key", 2, 0, null);
        MAdsAdsManagementWrapper.loadAd(1);
        idle();
        // Position 0 maps to TOP_START, and the given width and height pass straight to the banner
        // handler.
        assertTrue(MAdsAdsManagementWrapper.showBanner(1, "menu", 0, 320f, 50f));
        idle();
        BannersAdHandler banner = BannersAdHandler.INSTANCE;
        assertEquals(BannerPosition.TOP_START, banner.getPosition());
        assertEquals(320f, banner.getWidth(), 0f);
        assertEquals(50f, banner.getHeight(), 0f);
        assertTrue(MAdsAdsManagementWrapper.isShowing(1));
        assertTrue(MAdsAdsManagementWrapper.isReady(1));

        // Position 42 still leaves TOP_START, while the new size is applied.
        MAdsAdsManagementWrapper.showBanner(1, "menu", 42, 728f, 90f);
        idle();
        assertEquals(BannerPosition.TOP_START, banner.getPosition());
        assertEquals(728f, banner.getWidth(), 0f);

        // Hiding and removing send no events. Each show adds one shown and one impression event,
        // so the log has two pairs.
        assertTrue(MAdsAdsManagementWrapper.hideBanner(1));
        assertTrue(MAdsAdsManagementWrapper.isHidden(1));
        assertFalse(MAdsAdsManagementWrapper.isShowing(1));
        assertTrue(MAdsAdsManagementWrapper.removeBanner(1));
        assertFalse(MAdsAdsManagementWrapper.isHidden(1));
        assertFalse(MAdsAdsManagementWrapper.isReady(1));
        assertEquals(Arrays.asList("loaded 1 app-key/Banner AdMob Banner true",
                "shown 1 menu 0.0", "impression 1 menu USD 0.0 0.0",
                "shown 1 menu 0.0", "impression 1 menu USD 0.0 0.0"), events.calls);
    }

    @Test
    public void bannerClickExpandAndCollapseReachTheScripts() {
        // Events sent straight to the banner handler's listener, without initialisation, reach the
        // scripts as format 1 with the placement.
        MediationAdInfo info = new MediationAdInfo("unit", "request", "network", "placement");
        BannersAdHandler.INSTANCE.getEventListener().onAdClicked(info, "menu");
        BannersAdHandler.INSTANCE.getEventListener().onAdExpanded(info, "menu");
        BannersAdHandler.INSTANCE.getEventListener().onAdCollapsed(info, "menu");
        assertEquals(Arrays.asList("clicked 1 menu", "expanded 1 menu", "collapsed 1 menu"), events.calls);
    }

    @Test
    public void segmentationKeepsTopLevelScalarsOnly() {
        // Only top-level strings, booleans and numbers are kept, and nested objects, arrays and
        // nulls are dropped. 7 stays an Integer, while 4294967297 exceeds int and arrives as a
        // Double. Map.equals ignores order, so the LinkedHashMap only fixes how a failure prints.
        initialize("app-key", 2, 0, "{\"name\":\"ana\",\"vip\":true,\"spend\":1.5,\"level\":7,\"big\":4294967297,"
                + "\"nested\":{\"a\":1},\"list\":[1],\"none\":null}");
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("name", "ana");
        expected.put("vip", true);
        expected.put("spend", 1.5);
        expected.put("level", 7);
        expected.put("big", 4294967297.0);
        assertEquals(expected, setup().getSegmentation().getValues());

        // Unparsable or empty JSON leaves no segmentation at all.
        initialize("app-key", 2, 0, "not json");
        assertNull(setup().getSegmentation());
        initialize("app-key", 2, 0, "");
        assertNull(setup().getSegmentation());
    }

    @Test
    public void childrenProtectionIsOffOnOrUnset() {
        // 0 gives false, 1 gives true, and any other value such as 5 leaves the setting null.
        initialize("app-key", 0, 0, null);
        assertEquals(false, setup().getChildrenPrivacyProtection());
        initialize("app-key", 1, 0, null);
        assertEquals(true, setup().getChildrenPrivacyProtection());
        initialize("app-key", 5, 0, null);
        assertNull(setup().getChildrenPrivacyProtection());
    }
}
