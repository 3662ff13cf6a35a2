/*
 * Robolectric tests of MIDBillingManager against a test BillingClient whose store state is static
 * and flipped by reflection ("paid", "owned", and the per-client "ready"). Each test calls the
 * manager the way the game's scripts do, then runs the main looper with idle() or elapse() so
 * posted work, reconnects, retries and coalescing timers fire. It checks what reached the game,
 * which appears in ShadowLog under the "Unity" tag as "Shop.Method: payload". Call order matters:
 * initialize connects, fetchProducts tells the manager each product's type, successful purchases
 * are held until flushQueuedPurchases, and reset() restores the shared store and locale after each
 * test.
 */
package com.tellelix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.tellelix.LaunchTest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MIDBillingManagerTest {
    private static final String RECEIVER = "Shop";
    /**
     * Three ids whose types 0, 0, 2 come back as ProductType, with 2 for the subscription; "gen"
     * is echoed in the fetch result so the game can match replies to requests.
     */
    private static final String FETCH = "{\"ids\":[\"gold_small\",\"gold_large\",\"vip_sub_monthly\"],\"types\":[0,0,2],\"gen\":1}";
    private final Locale locale = Locale.getDefault();
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = LaunchTest.launch(RuntimeEnvironment.getApplication());
    }

    /** The store's state is static: back to unpaid with nothing owned, debug forwarding off. */
    @After
    public void reset() throws Exception {
        storeField("paid").setBoolean(null, false);
        ((Map<?, ?>) storeField("owned").get(null)).clear();
        new MIDBillingManager(activity, RECEIVER).setDebugMode(false);
        // One test switches the default locale to Germany to check the storefront country; it is
        // put back here so later tests see the original.
        Locale.setDefault(locale);
    }

    private static Field storeField(String name) throws Exception {
        Field f = BillingClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The test's own switch: the store takes payments. */
    private static void paid() throws Exception {
        storeField("paid").setBoolean(null, true);
    }

    /** The store's service goes away (as when its process dies): the client is no longer ready and says so. */
    private static void loseService(MIDBillingManager m) throws Exception {
        Field f = MIDBillingManager.class.getDeclaredField("billingClient");
        f.setAccessible(true);
        // "ready" lives on the manager's own client instance, so the test pulls that client out
        // first. It then calls the disconnect callback as the store would.
        storeField("ready").setBoolean(f.get(m), false);
        m.onBillingServiceDisconnected();
    }

    private static void idle() {
        // idle() runs only work that is due now; elapse() also advances the clock so delayed
        // reconnects, retries and coalesced deliveries run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What reached the game through UnitySendMessage for one method, in order. */
    private static List<String> sent(String method) {
        List<String> out = new ArrayList<>();
        String prefix = RECEIVER + "." + method + ": ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Messages for other methods are skipped; what is kept is the payload after
            // "Shop.Method: ".
            if (item.msg.startsWith(prefix)) out.add(item.msg.substring(prefix.length()));
        }
        return out;
    }

    private static JSONObject last(String method) throws Exception {
        List<String> all = sent(method);
        // Throws when nothing was sent for the method, so callers use it only after a message is
        // expected.
        return new JSONObject(all.get(all.size() - 1));
    }

    /**
     * A manager that is connected and knows the FETCH products and their types, which purchases
     * and deliveries need.
     */
    private MIDBillingManager connected() {
        MIDBillingManager m = new MIDBillingManager(activity, RECEIVER);
        m.initialize();
        idle();
        m.fetchProducts(FETCH);
        idle();
        return m;
    }

    private String bought(MIDBillingManager m, String productId) throws Exception {
        int before = sent("PurchaseSucceeded").size();
        m.purchase(productId, 0, "");
        idle();
        // Exactly one new delivery is expected, so callers must already have set paid() and
        // flushed the held queue.
        assertEquals(before + 1, sent("PurchaseSucceeded").size());
        return last("PurchaseSucceeded").getString("PurchaseToken");
    }

    // Each entry point as the scripts call it

    @Test
    public void initializeSendsCountryAndDeliversOwnedPurchasesOnceTheirTypeIsKnown() throws Exception {
        paid();
        MIDBillingManager first = connected();
        // The purchase stays owned in the static store after shutdown, but its delivery was never
        // flushed.
        first.purchase("gold_small", 0, "");
        idle();
        first.shutdown();
        Locale.setDefault(Locale.GERMANY);
        MIDBillingManager m = new MIDBillingManager(activity, RECEIVER);
        // Flushing before initialize frees the queue, yet the owned purchase is still not sent
        // until a fetch reports its type.
        m.flushQueuedPurchases();
        m.initialize();
        idle();
        assertEquals("\"DE\"", sent("StorefrontCountry").get(sent("StorefrontCountry").size() - 1));
        assertTrue(sent("PurchaseSucceeded").isEmpty());
        m.fetchProducts(FETCH);
        idle();
        assertEquals(1, sent("PurchaseSucceeded").size());
        assertEquals("gold_small", last("PurchaseSucceeded").getString("ProductId"));
    }

    @Test
    public void fetchProductsIsQueuedUntilConnectedAndListsKnownProducts() throws Exception {
        MIDBillingManager m = new MIDBillingManager(activity, RECEIVER);
        // The fetch is queued before initialize and runs only once the looper connects.
        // gold_mountain is unknown to the store, so two items come back in request order.
        m.fetchProducts("{\"ids\":[\"gold_small\",\"vip_sub_monthly\",\"gold_mountain\"],\"types\":[0,2,0],\"gen\":7}");
        m.initialize();
        assertTrue(sent("ProductsFetched").isEmpty());
        idle();
        JSONObject result = last("ProductsFetched");
        assertEquals(7, result.getInt("gen"));
        assertFalse(result.getBoolean("hadErrors"));
        JSONArray items = result.getJSONArray("items");
        assertEquals(2, items.length());
        JSONObject gold = items.getJSONObject(0);
        assertEquals("gold_small", gold.getString("ProductId"));
        assertEquals("Pouch of Gold", gold.getString("LocalizedTitle"));
        assertEquals("$0.99", gold.getString("LocalizedPriceString"));
        assertEquals("USD", gold.getString("IsoCurrencyCode"));
        assertEquals(0.99, gold.getDouble("LocalizedPrice"), 1e-9);
        assertEquals(0, gold.getInt("ProductType"));
        JSONObject vip = items.getJSONObject(1);
        assertEquals("vip_sub_monthly", vip.getString("ProductId"));
        assertEquals(4.99, vip.getDouble("LocalizedPrice"), 1e-9);
        assertEquals(2, vip.getInt("ProductType"));

        // A types array that does not match ids, and text that is not JSON, both fail at once
        // without the looper; gen falls back to 0 when nothing can be parsed.
        m.fetchProducts("{\"ids\":[\"gold_small\"],\"types\":[0,2],\"gen\":8}");
        m.fetchProducts("not json");
        assertEquals(2, sent("ProductsFetchFailed").size());
        assertEquals(0, last("ProductsFetchFailed").getInt("gen"));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnknownProductFails() throws Exception {
        MIDBillingManager m = connected();
        // With the store unpaid the purchase ends as error 1. A product fetched but not offered by
        // the store then fails with error 2.
        m.purchase("gold_small", 0, "");
        idle();
        JSONObject failed = last("PurchaseFailed");
        assertEquals("gold_small", failed.getString("productId"));
        assertEquals(1, failed.getInt("error"));

        m.fetchProducts("{\"ids\":[\"gold_mountain\"],\"gen\":2}");
        idle();
        m.purchase("gold_mountain", 0, "");
        idle();
        assertEquals("gold_mountain", last("PurchaseFailed").getString("productId"));
        assertEquals(2, last("PurchaseFailed").getInt("error"));
        assertTrue(sent("PurchaseSucceeded").isEmpty());
    }

    @Test
    public void paidPurchaseWaitsForFlushAndCarriesTheReceiptIds() throws Exception {
        paid();
        MIDBillingManager m = connected();
        m.setCustomReceiptData("profile-7", "player-42");
        m.purchase("gold_small", 0, "");
        idle();
        // The purchase succeeded in the store, but its delivery is held until
        // flushQueuedPurchases. The delivery carries the custom receipt ids as the profile and
        // account ids.
        assertTrue(sent("PurchaseSucceeded").isEmpty());
        m.flushQueuedPurchases();
        JSONObject t = last("PurchaseSucceeded");
        assertEquals("gold_small", t.getString("ProductId"));
        assertEquals("profile-7", t.getString("Uid"));
        assertEquals(0, t.getInt("ProductType"));
        assertTrue(t.getString("TransactionId").startsWith("GPA."));
        JSONObject receipt = new JSONObject(t.getString("ReceiptData0"));
        assertEquals(t.getString("PurchaseToken"), receipt.getString("purchaseToken"));
        assertEquals("player-42", receipt.getString("obfuscatedAccountId"));
        assertEquals("profile-7", receipt.getString("obfuscatedProfileId"));
        assertFalse(t.getString("ReceiptData1").isEmpty());
    }

    @Test
    public void subscriptionDeliveriesAreCoalescedByProductForTheDelay() throws Exception {
        paid();
        MIDBillingManager m = connected();
        m.flushQueuedPurchases();
        // Buying the subscription and then restoring it would deliver it twice. With a 500 ms
        // delay only one delivery is sent: none at 499 ms, one at 500 ms.
        m.setSubCoalesceDelay(500);
        m.purchase("vip_sub_monthly", 2, "");
        idle();
        m.restoreTransactions();
        idle();
        elapse(499);
        assertTrue(sent("PurchaseSucceeded").isEmpty());
        elapse(1);
        assertEquals(1, sent("PurchaseSucceeded").size());
        assertEquals(2, last("PurchaseSucceeded").getInt("ProductType"));
    }

    @Test
    public void finishTransactionSucceedsForOwnedTokensOnly() throws Exception {
        paid();
        MIDBillingManager m = connected();
        m.flushQueuedPurchases();
        String token = bought(m, "gold_small");
        m.finishTransaction(token, true);
        idle();
        assertEquals(token, last("TransactionFinished").getString("transactionId"));
        assertTrue(last("TransactionFinished").getBoolean("success"));

        // The consumed token is no longer owned, so finishing it again fails, and an empty token
        // fails at once without the looper. A subscription finished without consuming succeeds,
        // for four TransactionFinished messages in all.
        m.finishTransaction(token, true);
        idle();
        assertFalse(last("TransactionFinished").getBoolean("success"));
        m.finishTransaction("", false);
        assertFalse(last("TransactionFinished").getBoolean("success"));

        m.setSubCoalesceDelay(0);
        m.purchase("vip_sub_monthly", 2, "");
        idle();
        String sub = last("PurchaseSucceeded").getString("PurchaseToken");
        m.finishTransaction(sub, false);
        idle();
        assertEquals(sub, last("TransactionFinished").getString("transactionId"));
        assertTrue(last("TransactionFinished").getBoolean("success"));
        assertEquals(4, sent("TransactionFinished").size());
    }

    @Test
    public void restoreReportsInitiatedAndDeliversOwnedPurchasesAgain() throws Exception {
        paid();
        MIDBillingManager m = connected();
        m.flushQueuedPurchases();
        String token = bought(m, "gold_small");
        // Restore sends RestoreInitiated and then delivers the still-owned purchase again with the
        // same token.
        m.restoreTransactions();
        idle();
        assertTrue(last("RestoreInitiated").getBoolean("success"));
        assertEquals(2, sent("PurchaseSucceeded").size());
        assertEquals(token, last("PurchaseSucceeded").getString("PurchaseToken"));
    }

    @Test
    public void shutdownDeliversHeldSubscriptionsAndEndsTheConnection() throws Exception {
        paid();
        MIDBillingManager m = connected();
        m.flushQueuedPurchases();
        m.purchase("vip_sub_monthly", 2, "");
        idle();
        Field f = MIDBillingManager.class.getDeclaredField("billingClient");
        f.setAccessible(true);
        BillingClient client = (BillingClient) f.get(m);
        // shutdown sends the coalesced subscription at once rather than after its delay and
        // disconnects the client. Later time passing sends nothing more.
        m.shutdown();
        assertEquals(1, sent("PurchaseSucceeded").size());
        assertFalse(client.isReady());
        elapse(5000);
        assertEquals(1, sent("PurchaseSucceeded").size());
    }

    @Test
    public void debugModeForwardsDebugLinesAsNativeLog() throws Exception {
        MIDBillingManager m = new MIDBillingManager(activity, RECEIVER);
        m.initialize();
        idle();
        assertTrue(sent("NativeLog").isEmpty());
        // Debug lines reach the game as NativeLog with a "d:" prefix; warnings use "w:".
        m.setDebugMode(true);
        m.fetchProducts("{\"ids\":[],\"gen\":4}");
        assertTrue(sent("NativeLog").contains("d:setDebugMode=true"));
        assertTrue(sent("NativeLog").contains("d:fetchProducts: no products to query, sending empty result"));
    }

    // Reconnection, retries, queues and error paths

    @Test
    public void reconnectBacksOffDoublingResetsOnSuccessAndGoesDormantUntilResumed() throws Exception {
        MIDBillingManager m = connected();
        // Three disconnects with no success in between should leave the next reconnect 4000 ms
        // away (1000, 2000, 4000); the test expects only that latest delay to apply. Each success
        // sends StorefrontCountry again.
        loseService(m);
        m.onBillingServiceDisconnected();
        m.onBillingServiceDisconnected();
        elapse(3999);
        assertEquals(1, sent("StorefrontCountry").size());
        elapse(1);
        assertEquals(2, sent("StorefrontCountry").size());

        // After a successful reconnect the backoff starts again at 1000 ms.
        loseService(m);
        elapse(1000);
        assertEquals(3, sent("StorefrontCountry").size());

        loseService(m);
        // Counting the loseService call, 16 disconnects reach the limit; the manager stops
        // retrying until onAppResumed, which reconnects at once.
        for (int i = 0; i < 15; i++) m.onBillingServiceDisconnected();
        assertTrue(sent("NativeLog").contains(
                "w:Reconnect limit reached (15), going dormant until next app foreground"));
        m.onAppResumed();
        idle();
        assertEquals(4, sent("StorefrontCountry").size());
    }

    @Test
    public void queuesDropTheirOldestAtTheirCaps() throws Exception {
        MIDBillingManager m = new MIDBillingManager(activity, RECEIVER);
        // Before initialize, 11 fetches hit a cap of 10 and the oldest (gen 1) is dropped. 21
        // finishes hit a cap of 20: token-1 is dropped and reported as failed at once, and the
        // other 20 are sent after connecting.
        for (int gen = 1; gen <= 11; gen++) {
            m.fetchProducts("{\"ids\":[\"gold_small\",\"gold_large\"],\"gen\":" + gen + "}");
        }
        for (int i = 1; i <= 21; i++) m.finishTransaction("token-" + i, true);
        assertEquals(1, sent("TransactionFinished").size());
        assertEquals("token-1", last("TransactionFinished").getString("transactionId"));
        m.initialize();
        idle();
        List<String> fetched = sent("ProductsFetched");
        assertEquals(10, fetched.size());
        assertEquals(2, new JSONObject(fetched.get(0)).getInt("gen"));
        assertEquals(21, sent("TransactionFinished").size());

        paid();
        m.purchase("gold_large", 0, "");
        idle();
        // The only owned token here belongs to gold_large, so consuming it leaves gold_small as
        // the single owned purchase.
        m.finishTransaction((String) ((Map<?, ?>) storeField("owned").get(null)).keySet().iterator().next(), true);
        idle();
        m.purchase("gold_small", 0, "");
        idle();
        // The unflushed delivery queue receives gold_large, gold_small and 49 restored gold_small,
        // 51 entries in all. A cap of 50 drops gold_large, so the first delivered is gold_small.
        for (int i = 0; i < 49; i++) {
            m.restoreTransactions();
            idle();
        }
        m.flushQueuedPurchases();
        List<String> delivered = sent("PurchaseSucceeded");
        assertEquals(50, delivered.size());
        assertEquals("gold_small", new JSONObject(delivered.get(0)).getString("ProductId"));
    }

    @Test
    public void subscriptionOfferIsTheRequestedIdIgnoringCaseElseTheFirstOffer() throws Exception {
        MIDBillingManager m = connected();
        m.setDebugMode(true);
        for (String offer : new String[] {"INTRO", "monthly", ""}) {
            // The requested offer id is matched ignoring case ("INTRO" finds "intro"). An unknown
            // or empty id falls back to the first offer, which here is also "intro".
            m.purchase("vip_sub_monthly", 2, offer);
            idle();
        }
        List<String> chosen = new ArrayList<>();
        for (String line : sent("NativeLog")) if (line.startsWith("d:subOffer ")) chosen.add(line);
        assertEquals(List.of("d:subOffer req=INTRO got=intro", "d:subOffer req=monthly got=intro",
                "d:subOffer req= got=intro"), chosen);
        // The store took each offer token: every flow ends as the unpaid cancel.
        assertEquals(3, sent("PurchaseFailed").size());
        assertEquals(1, last("PurchaseFailed").getInt("error"));
    }

    @Test
    public void purchaseErrorsMapToTheGamesCodes() throws Exception {
        MIDBillingManager m = new MIDBillingManager(activity, RECEIVER);
        // The codes the game sees: 5 before initialize, 2 for a product not yet fetched, and 6 for
        // buying gold_small again while it is still owned. The paid purchase between them succeeds
        // but stays held, so three failures are sent.
        m.purchase("gold_small", 0, "");
        assertEquals(5, last("PurchaseFailed").getInt("error"));
        m.initialize();
        idle();
        m.purchase("gold_small", 0, "");
        assertEquals(2, last("PurchaseFailed").getInt("error"));

        paid();
        m.fetchProducts(FETCH);
        idle();
        m.purchase("gold_small", 0, "");
        idle();
        m.purchase("gold_small", 0, "");
        idle();
        assertEquals(6, last("PurchaseFailed").getInt("error"));
        assertEquals(3, sent("PurchaseFailed").size());
    }

    @Test
    public void finishRetriesTransientErrorsAndFailsWhenARetryFindsNoConnection() throws Exception {
        paid();
        MIDBillingManager m = connected();
        m.flushQueuedPurchases();
        String token = bought(m, "gold_small");
        m.finishTransaction(token, true);
        // The finish meets a client that is not ready and is retried after 2000 ms. The reconnect
        // at 1000 ms comes first, so the retry succeeds.
        loseService(m);
        idle();
        elapse(1999);
        assertTrue(sent("TransactionFinished").isEmpty());
        elapse(1);
        assertTrue(last("TransactionFinished").getBoolean("success"));

        token = bought(m, "gold_small");
        m.finishTransaction(token, true);
        loseService(m);
        idle();
        elapse(1500);
        // Losing the service again at 1500 ms schedules the next reconnect after 2000 ms, so the
        // retry at 2000 ms finds no connection and reports failure.
        loseService(m);
        elapse(500);
        assertEquals(2, sent("TransactionFinished").size());
        assertEquals(token, last("TransactionFinished").getString("transactionId"));
        assertFalse(last("TransactionFinished").getBoolean("success"));
    }
}
