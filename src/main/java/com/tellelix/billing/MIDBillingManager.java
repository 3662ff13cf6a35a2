/*
 * Bridges Unity and Google Play Billing: public methods called from Unity hop onto the UI thread,
 * drive one BillingClient, and report each outcome by sending a named message with a JSON payload
 * to a Unity receiver through MIDBillingBridge.sendToUnity. The connection is kept up with capped
 * exponential-backoff reconnects that stop after a limit until onAppResumed. Product fetches and
 * finish requests that arrive before the client is ready wait in bounded lists that
 * onBillingSetupFinished drains. Purchases whose product type is still unknown wait for a fetch
 * that supplies it. Successful purchases are queued until Unity calls flushQueuedPurchases, and
 * subscription deliveries are briefly held so only the newest purchase per product goes out.
 * Billing callbacks are re-posted to the UI thread, and the lists that public methods touch from
 * the caller's thread are guarded by their own locks or a concurrent map.
 */
package com.tellelix.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MIDBillingManager - pont Android entre Unity et Google Play Billing.
 * Gère la connexion au Play Store, les achats (y compris différés), la reconnexion et la finalisation des transactions.
 */
public final class MIDBillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG           = "IAP:Android";

    /**
     * Added only to the Logcat text; forwardLog receives the bare message, so log lines forwarded
     * to Unity carry no prefix.
     */
    private static final String LOG_PREFIX = "[IAP] ";

    private static final String SUBSCRIPTION_ID_MARKER = "_sub_";

    /**
     * Debug-level log: always written to Logcat, but forwardLog passes it to Unity only while
     * s_debugMode is on.
     */
    private static void logd(String msg) {
        Log.d(TAG, LOG_PREFIX + msg);
        forwardLog("d", msg);
    }

    /**
     * Warnings reach Logcat and, once a receiver name exists, Unity as well, whatever the debug
     * mode.
     */
    private static void logw(String msg) {
        Log.w(TAG, LOG_PREFIX + msg);
        forwardLog("w", msg);
    }

    private static void loge(String msg) {
        Log.e(TAG, LOG_PREFIX + msg);
        forwardLog("e", msg);
    }

    /**
     * The stack trace goes to Logcat only; Unity receives the message joined with the throwable's
     * message, or with "null" when no throwable is given.
     */
    private static void loge(String msg, Throwable tr) {
        Log.e(TAG, LOG_PREFIX + msg, tr);
        forwardLog("e", msg + ": " + (tr != null ? tr.getMessage() : "null"));
    }

    /** Codes de réponse considérés comme transitoires lors de la finalisation d'une transaction. */
    private static final int[] FINISH_RETRY_TRANSIENT = {-3, -1, 2, 12};

    /** Flag levé pendant le renvoi d'un log vers Unity pour éviter un renvoi réentrant. */
    private static boolean s_isForwarding = false;

    /** Receiver name for forwarding native Android logs to Unity via "NativeLog" method. */
    private static volatile String s_receiverName;

    /**
     * Static so that the static forwardLog can read it; set by setDebugMode and shared by every
     * instance in the process.
     */
    private static volatile boolean s_debugMode;

    /** Client de facturation Google Play */
    private BillingClient billingClient;

    /** Contexte d'activité Unity */
    private final Activity activity;

    /** Nom du GameObject Unity recevant les callbacks */
    private final String receiverName;

    /** Handler du thread principal */
    private final Handler mainHandler;

    /** Garde-fou : évite d'initialiser plusieurs fois le BillingClient si appelé deux fois. */
    private volatile boolean isInitialized = false;

    /** Garde-fou : après shutdown, aucun runnable différé ne doit toucher l'Activity / BillingClient. */
    private volatile boolean isShuttingDown = false;

    /** Passe à true quand Unity demande la livraison des achats en file (flushQueuedPurchases). */
    private boolean isUnityReady = false;

    /** ObfuscatedProfileId transmis à launchBillingFlow. */
    private String pendingProfileId = "";

    /** ObfuscatedAccountId transmis à launchBillingFlow. */
    private String pendingPlayerId = "";

    /** ID du produit en cours d'achat pour les appels launchBillingFlow */
    private String pendingPurchaseProductId = "";

    /** Transactions en file d'attente avant que Unity soit prêt */
    private final List<String> queuedPurchases = new ArrayList<>();

    /** Verrou de livraison ; rend l'état isUnityReady/queuedPurchases atomique avec sendToUnity() */
    private final Object purchaseDeliveryLock = new Object();

    /** Cache des détails produits */
    private final Map<String, ProductDetails> productDetailsCache = new HashMap<>();

    /** Cache des types de produits par ID produit */
    private final Map<String, Integer> productTypeMap = new HashMap<>();

    /** Requêtes de récupération de produits mises en file en attendant que BillingClient soit prêt. */
    private final List<String> pendingFetchRequests = new ArrayList<>();

    /**
     * When 10 fetch requests are already waiting for a connection, fetchProducts removes the
     * oldest JSON before adding the new one.
     */
    private static final int MAX_PENDING_FETCH_REQUESTS = 10;

    /**
     * Result of parsing one fetch request: products split by query type, plus the id-to-type pairs
     * that launchFetchQueries merges into productTypeMap.
     */
    private static class ParsedFetchRequest {
        /**
         * Request generation echoed back in ProductsFetched and ProductsFetchFailed so Unity can
         * match each reply to its request; 0 when the JSON has no gen.
         */
        int gen;
        final List<QueryProductDetailsParams.Product> inappProducts = new ArrayList<>();
        final List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();
        // productId -> type de produit (2 = abonnement).
        final Map<String, Integer> typeEntries = new HashMap<>();
    }

    /**
     * Pile de finalisation (transactions finalisées avant que le client soit prêt)
     * Protégée par son propre verrou : pendingFinishRequests
     */
    private static final class PendingFinish {
        final String purchaseToken;
        final boolean isConsumable;
        PendingFinish(String purchaseToken, boolean isConsumable) {
            this.purchaseToken = purchaseToken;
            this.isConsumable  = isConsumable;
        }
    }
    /**
     * Guarded by synchronizing on the list itself; filled by finishTransactionInternal on a first
     * attempt while disconnected, and drained in insertion order by onBillingSetupFinished.
     */
    private final List<PendingFinish> pendingFinishRequests = new ArrayList<>();

    /**
     * When 20 requests wait, the oldest is removed and reported to Unity as a failed
     * TransactionFinished before the new one is added.
     */
    private static final int MAX_PENDING_FINISH_REQUESTS = 20;

    /** Achats dont le type de produit est encore inconnu */
    private final List<Purchase> pendingTypeResolutionPurchases = new ArrayList<>();

    /**
     * Cap for pendingTypeResolutionPurchases; on overflow the oldest deferred purchase is removed
     * and an error is logged.
     */
    private static final int MAX_PENDING_TYPE_RESOLUTION = 20;

    /** Plafond de la file `queuedPurchases` ; au-delà, la plus ancienne est abandonnée. */
    private static final int MAX_QUEUED_PURCHASES = 50;

    // abandonne après 15 tentatives et ne reprend que sur un nouveau onAppResumed.
    private static final int RECONNECT_MAX_ATTEMPTS = 15;

    /**
     * Reconnect delay is 1000 ms doubled per attempt: counts 0, 1, 2 give 1 s, 2 s, 4 s; count 6
     * gives 64 s; from count 7 (128 s) the 120 s cap applies.
     */
    private static final long RECONNECT_BASE_MS = 1_000L;
    private static final long RECONNECT_MAX_MS  = 120_000L;

    /**
     * Attempts 0, 1 and 2 may be retried after a transient error and attempt 3 is final, so Play
     * is asked at most four times per token.
     */
    private static final int FINISH_MAX_RETRIES = 3;

    /**
     * Number of reconnects scheduled since the last successful setup or app resume; failure logs
     * in the connection callbacks are written only while it is 0.
     */
    private int reconnectAttempts = 0;
    private boolean isDormant = false;

    /** true pendant toute la durée d'un appel startConnection. Évite d'empiler plusieurs connexions
     *  si onAppResumed / scheduleReconnect / initialize déclenchent des tentatives pendant qu'une connexion est déjà en vol.*/
    private boolean isConnecting = false;

    /**
     * Référence au runnable de reconnexion en attente. Conservée pour pouvoir le retirer du handler
     * si shutdown() ou un onAppResumed() déclenche une reconnexion immédiate.
     */
    private Runnable pendingReconnect = null;

    /**
     * Délai de regroupement (ms) des livraisons d'abonnements : seul l'achat le plus récent par produit est livré.
     * Configurable via setSubCoalesceDelay(delayMs) (0 désactive le délai - livraison immédiate).
     */
    private long subCoalesceDelayMs = 1000;

    /** Payload json + runnable + temps d'achat pour chaque abonnement en rétention. */
    private static final class PendingSubDelivery {
        final String json;
        /**
         * The same instance is posted on mainHandler, kept so a newer purchase or shutdown can
         * remove it with removeCallbacks.
         */
        final Runnable runnable;
        /** purchaseTimeMillis (ms epoch) de l'achat retenu pour ce produit. */
        final long purchaseTimeMs;

        PendingSubDelivery(String json, Runnable runnable, long purchaseTimeMs) {
            this.json = json;
            this.runnable = runnable;
            this.purchaseTimeMs = purchaseTimeMs;
        }
    }

    /**
     * Keyed by product id, with at most one held delivery per product. Concurrent, because
     * shutdown walks it from the caller's thread while the UI thread adds and removes entries.
     */
    private final Map<String, PendingSubDelivery> pendingSubDeliveries = new ConcurrentHashMap<>();

    // CONSTRUCTOR

    /**
     * Crée un gestionnaire de facturation.
     * @param activity Activité courante Unity
     * @param receiverName Nom du GameObject recevant les callbacks
     */
    public MIDBillingManager(Activity activity, String receiverName) {
        this.activity     = activity;
        // A null receiver name falls back to the default GameObject name.
        this.receiverName = (receiverName != null) ? receiverName : "MIDPurchaseReceiver";
        // Handler on the main looper used for every delayed task here: reconnects, finish retries
        // and subscription coalescing; shutdown empties it in one call.
        this.mainHandler  = new Handler(Looper.getMainLooper());
        // The static log target is overwritten, so the most recently constructed manager's
        // receiver gets forwarded logs from every instance.
        s_receiverName = this.receiverName;
    }

    /**
     * Active/désactive les logs de debug vers Unity.
     */
    public void setDebugMode(boolean on) {
        s_debugMode = on;
        logd("setDebugMode=" + on);
    }

    /**
     * Negative values are clamped to 0, which makes processPurchase deliver subscriptions at once
     * instead of holding them.
     */
    public void setSubCoalesceDelay(int ms) {
        this.subCoalesceDelayMs = Math.max(0, ms);
        logd("setSubCoalesceDelay=" + this.subCoalesceDelayMs + "ms");
    }

    /**
     * Sends "level:message" to Unity's NativeLog method. Skipped before any receiver name exists,
     * for debug messages while debug mode is off, and while another forward is running, since a
     * log written during sendToUnity would otherwise re-enter here. The flag is reset in finally
     * so an exception does not block later forwards.
     */
    private static void forwardLog(String level, String message) {
        if (s_receiverName == null || ("d".equals(level) && !s_debugMode) || s_isForwarding) return;
        s_isForwarding = true;
        try {
            MIDBillingBridge.sendToUnity(s_receiverName, "NativeLog", level + ":" + message);
        } catch (Exception e) {
            // Uses Log.e directly rather than loge so a failing bridge cannot start another
            // forward.
            Log.e(TAG, LOG_PREFIX + "forwardLog error: " + e.getMessage());
        } finally {
            s_isForwarding = false;
        }
    }

    // UI THREAD HELPER

    /**
     * Exécute un Runnable sur le thread UI si l'activité est disponible.
     * Retourne false si un arrêt est en cours ou si l'activité est null (loggé).
     */
    private boolean runOnUiThread(Runnable r) {
        // Checked first so no work starts once shutdown has begun; shutdown therefore posts its
        // own cleanup through the Activity instead of this helper.
        if (isShuttingDown) return false;
        if (activity == null) {
            loge("runOnUiThread: activity is null");
            return false;
        }
        // Already on the main thread: run synchronously, so effects and any exception reach the
        // caller before this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            // Off the main thread: post, re-check shutdown when the task runs, and catch its
            // exceptions here because no caller remains to handle them.
            activity.runOnUiThread(() -> {
                if (isShuttingDown) return;
                try { r.run(); } catch (Exception e) { loge("runOnUiThread posted task error", e); }
            });
        }
        // True means run or posted, not that the runnable succeeded.
        return true;
    }

    // LIFECYCLE & Shutdown

    /**
     * Initialise le BillingClient & démarre la connexion.
     */
    public void initialize() {
        try {
            // Prevents a second BillingClient; shutdown resets the flag, so initialize may be
            // called again after it.
            if (isInitialized) {
                logw("initialize() called more than once, ignoring");
                return;
            }
            isInitialized = true;
            // Cleared before runOnUiThread, which refuses to run anything while the flag from an
            // earlier shutdown is still set.
            isShuttingDown = false;
            boolean posted = runOnUiThread(() -> {
                try {
                    // Built on the UI thread with this object as the purchases listener; pending
                    // purchases are enabled for one-time products and prepaid plans so Play can
                    // report PENDING purchases, which processPurchase turns into PurchaseDeferred.
                    billingClient = BillingClient.newBuilder(activity)
                            .setListener(this)
                            .enablePendingPurchases(
                                    PendingPurchasesParams.newBuilder()
                                            .enableOneTimeProducts()
                                            .enablePrepaidPlans()
                                            .build()
                            )
                            .build();
                    // The connection starts as soon as the client exists; its outcome arrives in
                    // onBillingSetupFinished or onBillingServiceDisconnected.
                    connectToPlayStore();
                } catch (Exception e) {
                    loge("initialize() UI thread error", e);
                }
            });
            if (!posted) {
                loge("initialize: failed to post to UI thread");
            }
        } catch (Exception e) {
            loge("initialize() error", e);
        }
    }

    /**
     * Nettoie les ressources & termine la connexion.
     */
    public void shutdown() {
        try {
            // Set first so runOnUiThread and every posted or delayed runnable stop doing work from
            // here on.
            isShuttingDown = true;
            isInitialized  = false;
            // After a later initialize, purchases are queued again until Unity calls
            // flushQueuedPurchases.
            isUnityReady   = false;

            // Livrer immédiatement les abonnements en rétention, puis vider.
            for (PendingSubDelivery delivery : pendingSubDeliveries.values()) {
                try {
                    mainHandler.removeCallbacks(delivery.runnable);
                    synchronized (purchaseDeliveryLock) {
                        MIDBillingBridge.sendToUnity(receiverName, "PurchaseSucceeded", delivery.json);
                    }
                } catch (Exception e) {
                    loge("shutdown: flush pending sub delivery error", e);
                }
            }
            pendingSubDeliveries.clear();

            // Annuler tous les runnables différés.
            mainHandler.removeCallbacksAndMessages(null);
            // The handler was just emptied, so the stored reconnect reference no longer points at
            // anything queued.
            pendingReconnect = null;
            // Each shared list is cleared under its own lock because callers on other threads may
            // be adding to it.
            synchronized (queuedPurchases) { queuedPurchases.clear(); }
            synchronized (pendingFetchRequests) { pendingFetchRequests.clear(); }
            synchronized (pendingFinishRequests) { pendingFinishRequests.clear(); }

            // Client teardown is posted through the Activity directly, since the runOnUiThread
            // helper refuses work once isShuttingDown is set.
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    try {
                        if (billingClient != null) {
                            try {
                                // An endConnection failure is logged and the reference is still
                                // dropped, so a later initialize builds a fresh client.
                                billingClient.endConnection();
                            } catch (Exception e) {
                                loge("billingClient.endConnection() error", e);
                            }
                            billingClient = null;
                        }
                        // UI-thread state is reset so a later initialize starts with no cached
                        // products, no known types and no deferred purchases.
                        productDetailsCache.clear();
                        productTypeMap.clear();
                        pendingTypeResolutionPurchases.clear();
                        pendingSubDeliveries.clear();
                        pendingPurchaseProductId = "";
                        // Reset here because the connection callbacks that normally clear it do
                        // not run during shutdown, and a stale true would stop connectToPlayStore
                        // after a later initialize.
                        isConnecting = false;
                    } catch (Exception e) {
                        loge("shutdown UI thread error", e);
                    }
                });
            } else {
                // Sans activité, pas d'accès au thread UI : on libère seulement les références,
                // sans appeler endConnection().
                billingClient = null;
                productDetailsCache.clear();
                productTypeMap.clear();
                pendingTypeResolutionPurchases.clear();
                pendingSubDeliveries.clear();
                pendingPurchaseProductId = "";
                isConnecting = false;
            }
        } catch (Exception e) {
            loge("shutdown() error", e);
        }
    }

    /**
     * Marque Unity comme prêt et livre les transactions mises en file d'attente.
     */
    public void flushQueuedPurchases() {
        try {
            boolean posted = runOnUiThread(() -> {
                try {
                    // Taken before the queue lock, the same order deliverPurchaseToUnity uses;
                    // holding it while sending keeps any new purchase from going out ahead of the
                    // queued ones.
                    synchronized (purchaseDeliveryLock) {
                        List<String> toSend;
                        synchronized (queuedPurchases) {
                            // Set in the same critical section that empties the queue, so a
                            // purchase delivered concurrently is either in this snapshot or sees
                            // isUnityReady true and is sent directly.
                            isUnityReady = true;
                            toSend = new ArrayList<>(queuedPurchases);
                            queuedPurchases.clear();
                        }
                        // Queued payloads go out in the order they were queued.
                        for (String json : toSend) {
                            MIDBillingBridge.sendToUnity(receiverName, "PurchaseSucceeded", json);
                        }
                    }
                } catch (Exception e) {
                    loge("flushQueuedPurchases() error", e);
                }
            });
            if (!posted) {
                loge("flushQueuedPurchases: failed to post to UI thread");
            }
        } catch (Exception e) {
            loge("flushQueuedPurchases() outer error", e);
        }
    }

    // CONNEXION & RECONNEXION

    /**
     * Initie la connexion à Google Play Store.
     */
    private void connectToPlayStore() {
        try {
            // No client yet, because initialize has not run on the UI thread, or shutting down:
            // there is nothing to connect.
            if (billingClient == null || isShuttingDown) return;
            // Garde-fou : si une connexion est déjà en cours, on n'empile pas une deuxième startConnection.
            // Le flag est relâché dans les deux callbacks de connexion.
            if (isConnecting) {
                logd("connectToPlayStore: skipping, connection already in progress");
                return;
            }
            isConnecting = true;
            // The outcome is reported to this object's onBillingSetupFinished or
            // onBillingServiceDisconnected.
            billingClient.startConnection(this);
        } catch (Exception e) {
            // Relâcher le flag sinon une startConnection qui lève empêcherait toute reconnexion future.
            isConnecting = false;
            loge("connectToPlayStore() error", e);
            scheduleReconnect();
        }
    }

    // Billing CALLBACKS (exécutés sur le thread UI)

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Re-posted to the UI thread so connection state and the queues it drains are changed only
        // there.
        runOnUiThread(() -> {
            try {
                // Released first so any later path, including a reconnect scheduled below, can
                // start a new connection.
                isConnecting = false;
                if (isShuttingDown) return;
                // Code 0 is a successful setup.
                if (result.getResponseCode() == 0) {
                    logd("BillingClient connected");
                    // Réinitialiser le backoff de reconnexion après une connexion réussie.
                    reconnectAttempts = 0;
                    isDormant = false;
                    // Existing purchases are queried again on each successful connection, so Unity
                    // may receive the same purchase again after a reconnect.
                    queryExistingPurchases();
                    // Also asked on every successful setup, so StorefrontCountry may be sent again
                    // after a reconnect.
                    queryBillingCountry();
                    // Vider les requêtes de récupération de produits arrivées pendant la connexion.
                    List<String> pendingFetch;
                    // Copied and cleared under the lock, then processed outside it, so
                    // fetchProducts on another thread can queue new requests meanwhile.
                    synchronized (pendingFetchRequests) {
                        pendingFetch = new ArrayList<>(pendingFetchRequests);
                        pendingFetchRequests.clear();
                    }
                    if (!pendingFetch.isEmpty()) {
                        logd("onBillingSetupFinished: draining " + pendingFetch.size() + " pending fetch requests");
                    }
                    for (String json : pendingFetch) {
                        // Queued JSON is parsed only now; a malformed request is answered with gen
                        // 0 because its gen cannot be read.
                        ParsedFetchRequest req = parseFetchRequest(json);
                        if (req == null) {
                            sendFetchFailure("Queued fetch request JSON parse error", 0);
                            continue;
                        }
                        launchFetchQueries(req);
                    }
                    // Vider les demandes de finalisation de transaction en attente
                    List<PendingFinish> pending;
                    synchronized (pendingFinishRequests) {
                        pending = new ArrayList<>(pendingFinishRequests);
                        pendingFinishRequests.clear();
                    }
                    if (!pending.isEmpty()) {
                        logd("onBillingSetupFinished: draining " + pending.size() + " pending finish requests");
                        for (PendingFinish pf : pending) {
                            // Drained requests restart at attempt 0; if the client has dropped
                            // again they are simply queued again.
                            finishTransactionInternal(pf.purchaseToken, pf.isConsumable, 0);
                        }
                    }
                } else {
                    // Only the first failure of a series is logged; the backoff retries quietly
                    // after that.
                    if (reconnectAttempts == 0) {
                        logw("BillingClient setup failed: " + result.getResponseCode() + " " +
                                result.getDebugMessage());
                    }
                    scheduleReconnect();
                }
            } catch (Exception e) {
                loge("onBillingSetupFinished() error", e);
                // An exception while handling setup also falls back to reconnecting.
                scheduleReconnect();
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        runOnUiThread(() -> {
            try {
                isConnecting = false;
                if (isShuttingDown) return;
                if (reconnectAttempts == 0) {
                    // Seule la première déconnexion d'une série est loggée.
                    logd("BillingClient disconnected, scheduling reconnect");
                }
                scheduleReconnect();
            } catch (Exception e) {
                loge("onBillingServiceDisconnected() error", e);
            }
        });
    }

    /**
     * Reconnecte avec backoff exponentiel plafonné à RECONNECT_MAX_MS. Au-delà de RECONNECT_MAX_ATTEMPTS,
     * on passe en dormant jusqu'au prochain onAppResumed().
     */
    private void scheduleReconnect() {
        // Returns before touching the handler, which shutdown has already emptied.
        if (isShuttingDown) return;
        try {
            // After 15 scheduled attempts nothing more is posted; the client stays disconnected
            // until onAppResumed resets the counter and connects again.
            if (reconnectAttempts >= RECONNECT_MAX_ATTEMPTS) {
                logw("Reconnect limit reached (" + RECONNECT_MAX_ATTEMPTS + "), going dormant until next app foreground");
                isDormant = true;
                return;
            }
            // Annuler toute reconnexion en attente avant d'en programmer une nouvelle.
            if (pendingReconnect != null) {
                // Removing the previous runnable keeps at most one reconnect pending.
                mainHandler.removeCallbacks(pendingReconnect);
            }
            // Uses the count before the increment: 0 gives 1000 ms, 3 gives 8000 ms, 6 gives 64000
            // ms, 7 gives min(128000, 120000) = 120000 ms.
            long delay = Math.min(
                    RECONNECT_BASE_MS * (1L << Math.min(reconnectAttempts, RECONNECT_MAX_ATTEMPTS)),
                    RECONNECT_MAX_MS);
            reconnectAttempts++;
            // Logs attempts 1, 5, 10 and 15 only.
            if (reconnectAttempts == 1 || reconnectAttempts % 5 == 0) {
                logd("Scheduling reconnect in " + delay + "ms (attempt " + reconnectAttempts + ")");
            }
            // Clears its own reference before connecting, so a failure inside connectToPlayStore
            // schedules a fresh runnable instead of removing one that has already run.
            pendingReconnect = () -> {
                pendingReconnect = null;
                if (!isShuttingDown) connectToPlayStore();
            };
            mainHandler.postDelayed(pendingReconnect, delay);
        } catch (Exception e) {
            loge("scheduleReconnect() error", e);
        }
    }

    /**
     * Doit être appelé depuis l'activité Unity onResume.
     */
    public void onAppResumed() {
        runOnUiThread(() -> {
            if (isShuttingDown) return;
            // Nothing to do while already connected; the backoff state is then left unchanged.
            if (billingClient != null && billingClient.isReady()) return;
            logd("App resumed — retrying connection immediately");
            isDormant = false;
            // Restarts the backoff at 1 s in case this connection also fails.
            reconnectAttempts = 0;
            // Annuler la reconnexion programmée pour qu'elle ne se déclenche pas après celle-ci.
            if (pendingReconnect != null) {
                mainHandler.removeCallbacks(pendingReconnect);
                pendingReconnect = null;
            }
            // Skipped inside connectToPlayStore if a startConnection is still in flight; its
            // callback then continues the cycle.
            connectToPlayStore();
        });
    }

    /**
     * Asks Play for the user's billing country and, on success with a non-empty code, sends it to
     * Unity as StorefrontCountry; every failure is only logged.
     */
    private void queryBillingCountry() {
        try {
            if (billingClient == null || !billingClient.isReady() || isShuttingDown) return;
            // Attrape Throwable (pas seulement Exception) : l'API peut être absente selon la version de la bibliothèque.
            GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
            billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
                @Override
                public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                    runOnUiThread(() -> {
                        try {
                            if (billingResult.getResponseCode() == 0 && billingConfig != null) {
                                String country = billingConfig.getCountryCode();
                                if (country != null && !country.isEmpty()) {
                                    // Le code pays est envoyé comme chaîne JSON entre guillemets.
                                    MIDBillingBridge.sendToUnity(receiverName, "StorefrontCountry",
                                            "\"" + country + "\"");
                                } else {
                                    logd("Billing country: empty or null from config");
                                }
                            } else {
                                logd("getBillingConfigAsync failed: " + billingResult.getResponseCode() + " " +
                                        billingResult.getDebugMessage());
                            }
                        } catch (Throwable e) {
                            loge("getBillingConfigAsync callback error", e);
                        }
                    });
                }
            });
        } catch (Throwable e) {
            loge("queryBillingCountry() error (may be unsupported Billing Library version)", e);
        }
    }

    // Fetch de produits

    /**
     * Récupère les détails de produits à partir d'une requête JSON {"ids":[...], "types":[...], "gen":n}.
     * Le champ "gen" est renvoyé avec le résultat ou l'échec.
     */
    public void fetchProducts(String idsJson) {
        try {
            if (isShuttingDown) {
                logw("fetchProducts: shutting down");
                return;
            }
            // The readiness check and the enqueue happen under the same lock that
            // onBillingSetupFinished holds while draining the list.
            synchronized (pendingFetchRequests) {
                if (billingClient == null || !billingClient.isReady()) {
                    // Mise en file d'attente - vidée dans onBillingSetupFinished.
                    if (pendingFetchRequests.size() >= MAX_PENDING_FETCH_REQUESTS) {
                        loge("pendingFetchRequests overflow cap=" + MAX_PENDING_FETCH_REQUESTS + ", dropping oldest");
                        pendingFetchRequests.remove(0);
                    }
                    logd("fetchProducts: BillingClient not ready, queuing for when connected");
                    pendingFetchRequests.add(idsJson);
                    return;
                }
            }
            // Parsed on the caller's thread, so a JSON error is reported with gen 0 before
            // anything is posted.
            ParsedFetchRequest req = parseFetchRequest(idsJson);
            if (req == null) {
                sendFetchFailure("fetchProducts: JSON parse error", 0);
                return;
            }
            // Queries are launched on the UI thread, where productTypeMap and the deferred
            // purchases are used.
            boolean posted = runOnUiThread(() -> launchFetchQueries(req));
            if (!posted) {
                // Posting fails only while shutting down or without an Activity; the parsed gen is
                // known here, so Unity can match the failure.
                sendFetchFailure("fetchProducts: failed to post to UI thread", req.gen);
            }
        } catch (Throwable e) {
            // Throwable : attrape aussi les Error, pour que l'échec soit toujours signalé.
            loge("fetchProducts() error", e);
            sendFetchFailure("fetchProducts error: " + e.getMessage(), 0);
        }
    }

    /**
     * Turns {"ids":[...], "types":[...], "gen":n} into per-type product lists. Example: ids
     * ["a","b"], types [0,2], gen 7 give INAPP [a], SUBS [b], typeEntries {a:0, b:2} and gen 7. A
     * parse error, a missing ids array or mismatched array lengths return null.
     */
    private ParsedFetchRequest parseFetchRequest(String idsJson) {
        try {
            JSONObject root = new JSONObject(idsJson);
            JSONArray idsArray = root.getJSONArray("ids");
            // Types parallèles aux ids (2 = abonnement). Champ optionnel : absent, tout est INAPP.
            JSONArray typesArray = root.optJSONArray("types");
            ParsedFetchRequest req = new ParsedFetchRequest();
            req.gen = root.optInt("gen", 0);
            // Rejeter une requête dont les tableaux ids et types n'ont pas la même longueur.
            if (typesArray != null && typesArray.length() != idsArray.length()) {
                logw("parseFetchRequest: types.length (" + typesArray.length() +
                        ") != ids.length (" + idsArray.length() + "), rejecting");
                return null;
            }
            for (int i = 0; i < idsArray.length(); i++) {
                String id = idsArray.getString(i);
                // Without a types array every id is typed 0 and queried as INAPP; any type other
                // than 2 also goes to the INAPP query.
                int type = (typesArray != null) ? typesArray.getInt(i) : 0;
                // A repeated id keeps the type of its last occurrence here but is added to a query
                // list each time it appears.
                req.typeEntries.put(id, type);
                boolean isSub = (type == 2);
                if (isSub) {
                    req.subsProducts.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(id)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                    );
                } else {
                    req.inappProducts.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(id)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    );
                }
            }
            return req;
        } catch (Throwable e) {
            loge("parseFetchRequest() error", e);
            return null;
        }
    }

    /**
     * Runs on the UI thread: records the request's types, delivers deferred purchases whose type
     * is now known, then starts up to two product detail queries whose callbacks share one counter
     * so exactly one reply goes to Unity.
     */
    private void launchFetchQueries(ParsedFetchRequest req) {
        try {
            if (isShuttingDown) return;
            // Alimenter productTypeMap depuis cette requête ; les entrées des lots précédents persistent.
            productTypeMap.putAll(req.typeEntries);
            // Traiter les achats différés dont le type est maintenant connu.
            if (!pendingTypeResolutionPurchases.isEmpty()) {
                logd("launchFetchQueries: checking " + pendingTypeResolutionPurchases.size() +
                        " deferred type-resolution purchases");
                // Purchases whose product is still unknown stay in the list for a later request.
                var it = pendingTypeResolutionPurchases.iterator();
                while (it.hasNext()) {
                    Purchase p = it.next();
                    String pid = extractProductIdFromPurchase(p);
                    Integer knownType = productTypeMap.get(pid);
                    if (knownType != null) {
                        // Processed with the type now known, just as if the purchase had arrived
                        // after the fetch.
                        processPurchase(p, knownType);
                        it.remove();
                    }
                }
                if (!pendingTypeResolutionPurchases.isEmpty()) {
                    logd("launchFetchQueries: " + pendingTypeResolutionPurchases.size() +
                            " purchases still pending type resolution (awaiting subsequent fetch chunks)");
                }
            }
            // Nombre de requêtes effectivement lancées (0, 1 ou 2).
            int expectedCbs = (req.inappProducts.isEmpty() ? 0 : 1) + (req.subsProducts.isEmpty() ? 0 : 1);
            logd("fetchProducts: launching " + req.inappProducts.size() + " INAPP + " +
                    req.subsProducts.size() + " SUBS products in " + expectedCbs + " queries");
            // An empty ids list still gets a ProductsFetched reply, without a hadErrors field.
            if (expectedCbs == 0) {
                // Rien à interroger - signaler un succès vide.
                logd("fetchProducts: no products to query, sending empty result");
                MIDBillingBridge.sendToUnity(receiverName, "ProductsFetched",
                        "{\"items\":[],\"gen\":" + req.gen + "}");
                return;
            }
            // Le client a pu se déconnecter depuis la mise en file : échouer directement.
            if (billingClient == null || !billingClient.isReady()) {
                // The client may have disconnected between the request being posted or queued and
                // this code running.
                logw("launchFetchQueries: BillingClient not ready, sending failure");
                sendFetchFailure("BillingClient not ready during fetch", req.gen);
                return;
            }
            List<ProductDetails> allProducts = new ArrayList<>();
            // Starts at the number of queries launched, 2 when both INAPP and SUBS are present;
            // the callback that brings it to 0 sends the result.
            AtomicInteger remaining = new AtomicInteger(expectedCbs);
            AtomicBoolean anyFailed = new AtomicBoolean(false);
            // Garantit un seul envoi du résultat à Unity.
            AtomicBoolean resultsSent = new AtomicBoolean(false);
            int gen = req.gen;
            if (!req.inappProducts.isEmpty()) {
                QueryProductDetailsParams inappParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(req.inappProducts)
                                .build();
                logd("fetchProducts: calling queryProductDetailsAsync for " + req.inappProducts.size() + " INAPP products");
                // The query callback is re-posted to the UI thread, where productDetailsCache is
                // written.
                billingClient.queryProductDetailsAsync(inappParams, (billingResult, response) -> {
                    runOnUiThread(() ->
                            handleFetchQueryResult(billingResult, response, allProducts, remaining, anyFailed, resultsSent, gen, "INAPP"));
                });
            }
            if (!req.subsProducts.isEmpty()) {
                QueryProductDetailsParams subsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(req.subsProducts)
                                .build();
                logd("fetchProducts: calling queryProductDetailsAsync for " + req.subsProducts.size() + " SUBS products");
                billingClient.queryProductDetailsAsync(subsParams, (billingResult, response) -> {
                    runOnUiThread(() ->
                            handleFetchQueryResult(billingResult, response, allProducts, remaining, anyFailed, resultsSent, gen, "SUBS"));
                });
            }
        } catch (Throwable e) {
            loge("launchFetchQueries() error", e);
            sendFetchFailure("fetchProducts error: " + e.getMessage(), req.gen);
        }
    }

    private void handleFetchQueryResult(
            BillingResult billingResult,
            QueryProductDetailsResult response,
            List<ProductDetails> allProducts,
            AtomicInteger remaining,
            AtomicBoolean anyFailed,
            AtomicBoolean resultsSent,
            int gen,
            String type) {
        try {
            logd("handleFetchQueryResult " + type + " callback received code=" + billingResult.getResponseCode());
            // During shutdown the count still drops, but no result is sent to Unity.
            if (isShuttingDown) {
                logw("handleFetchQueryResult " + type + ": shutting down, ignoring");
                remaining.decrementAndGet();
                return;
            }
            // A failed query sets anyFailed; products from the other query are still reported,
            // with hadErrors true.
            if (billingResult.getResponseCode() != 0) {
                logw("queryProductDetailsAsync " + type + " failed: " + billingResult.getResponseCode() + " " +
                        billingResult.getDebugMessage());
                anyFailed.set(true);
            } else {
                List<ProductDetails> list = response != null ? response.getProductDetailsList() : null;
                // A null list counts as zero products.
                if (list == null) list = new ArrayList<>();
                logd("handleFetchQueryResult " + type + ": got " + list.size() + " products");
                // The shared list is locked because both query callbacks add to it and
                // sendFetchResultsToUnity copies it.
                synchronized (allProducts) {
                    for (ProductDetails d : list) {
                        // Cache entries are replaced by newer details and persist across requests
                        // until shutdown; purchaseImpl reads them.
                        productDetailsCache.put(d.getProductId(), d);
                        allProducts.add(d);
                    }
                }
            }
            // The last callback sends. Example: INAPP succeeds (2 to 1), SUBS fails (1 to 0), so
            // the INAPP products go out with hadErrors true.
            if (remaining.decrementAndGet() <= 0) {
                // compareAndSet lets the result go out at most once even if the count falls below
                // 0.
                if (resultsSent.compareAndSet(false, true)) {
                    sendFetchResultsToUnity(allProducts, anyFailed.get(), gen);
                }
            }
        } catch (Throwable e) {
            // Décompter aussi en cas d'erreur pour que le résultat soit quand même envoyé.
            loge("handleFetchQueryResult " + type + " error", e);
            // An exception still counts as this query's callback, and the result is then reported
            // as having errors.
            if (remaining.decrementAndGet() <= 0) {
                if (resultsSent.compareAndSet(false, true)) {
                    sendFetchResultsToUnity(allProducts, true, gen);
                }
            }
        }
    }

    /**
     * Sends ProductsFetchFailed as {"error","gen"}; if building that JSON throws, the raw message
     * is sent instead, without gen.
     */
    private void sendFetchFailure(String message, int gen) {
        try {
            JSONObject err = new JSONObject();
            err.put("error", message);
            // Propager le même gen que la requête.
            err.put("gen", gen);
            MIDBillingBridge.sendToUnity(receiverName, "ProductsFetchFailed", err.toString());
        } catch (Exception e) {
            MIDBillingBridge.sendToUnity(receiverName, "ProductsFetchFailed", message);
        }
    }

    private void sendFetchResultsToUnity(List<ProductDetails> products, boolean hadErrors, int gen) {
        try {
            // Copie sous verrou de la liste partagée avant la construction du JSON.
            List<ProductDetails> snapshot;
            synchronized (products) {
                snapshot = new ArrayList<>(products);
            }
            logd("sendFetchResultsToUnity: " + snapshot.size() + " products, anyFailed=" + hadErrors);
            // Only an empty result with errors becomes a failure; some products plus an error
            // still send ProductsFetched with hadErrors true, and no products without errors send
            // an empty list.
            if (snapshot.isEmpty() && hadErrors) {
                // Toutes les requêtes lancées ont échoué.
                logw("sendFetchResultsToUnity: all queries failed, sending ProductsFetchFailed");
                sendFetchFailure("All product queries failed", gen);
                return;
            }
            JSONArray jsonArray = new JSONArray();
            for (ProductDetails d : snapshot) {
                JSONObject item = new JSONObject();
                item.put("ProductId", d.getProductId());
                item.put("LocalizedTitle", d.getTitle());
                item.put("LocalizedDescription", d.getDescription());
                String priceStr = "";
                String isoCode = "";
                long priceMicros = 0;
                ProductDetails.OneTimePurchaseOfferDetails otp = d.getOneTimePurchaseOfferDetails();
                // One-time products take the price of their single purchase offer.
                if (otp != null) {
                    priceStr = otp.getFormattedPrice();
                    isoCode = otp.getPriceCurrencyCode();
                    priceMicros = otp.getPriceAmountMicros();
                } else {
                    var subOffers = d.getSubscriptionOfferDetails();
                    if (subOffers != null && !subOffers.isEmpty()) {
                        // Prix d'affichage : dernière phase de la première offre ; avertir s'il y a plusieurs plans de base.
                        int baseCount = 0;
                        // Base plans are counted as the offers with no offerId.
                        for (var o : subOffers) if (o.getOfferId() == null) baseCount++;
                        if (baseCount > 1) {
                            logw("sendFetchResults: " + d.getProductId() + " has " + baseCount +
                                    " base plans — display pricing uses offers.get(0), may be incorrect");
                        }
                        var pricingPhases = subOffers.get(0).getPricingPhases();
                        var phases = pricingPhases != null ? pricingPhases.getPricingPhaseList() : java.util.Collections.<ProductDetails.PricingPhase>emptyList();
                        if (phases != null && !phases.isEmpty()) {
                            // Last phase of the first offer: with phases [introductory, regular],
                            // the regular price is shown.
                            var phase = phases.get(phases.size() - 1);
                            priceStr = phase.getFormattedPrice();
                            isoCode = phase.getPriceCurrencyCode();
                            priceMicros = phase.getPriceAmountMicros();
                        }
                    }
                }
                item.put("LocalizedPriceString", priceStr);
                item.put("IsoCurrencyCode", isoCode);
                // Micros are converted to units: 4990000 micros become 4.99.
                item.put("LocalizedPrice", priceMicros / 1_000_000.0);
                // The type comes from the fetch request that listed the id; an id never listed is
                // reported as 1.
                Integer ptype = productTypeMap.get(d.getProductId());
                // Type inconnu : 1 par défaut.
                item.put("ProductType", ptype != null ? ptype.intValue() : 1);
                // Set to true for each returned product.
                item.put("AvailableToPurchase", true);
                jsonArray.put(item);
            }
            JSONObject resultObj = new JSONObject();
            resultObj.put("items",     jsonArray);
            resultObj.put("hadErrors", hadErrors);
            resultObj.put("gen",       gen);
            logd("sendFetchResultsToUnity: sending ProductsFetched with " + jsonArray.length() + " items, hadErrors=" + hadErrors);
            MIDBillingBridge.sendToUnity(receiverName, "ProductsFetched", resultObj.toString());
        } catch (Throwable e) {
            loge("sendFetchResultsToUnity() error", e);
            sendFetchFailure("sendFetchResults error: " + e.getMessage(), gen);
        }
    }

    // ACHAT

    /**
     * Lance l'UI d'achat Google Play pour un produit.
     * @param productId ID du produit
     * @param productType type de produit transmis par C#
     * @param subscriptionOfferId offerId Play Console souhaité (optionnel)
     */
    public void purchase(String productId, int productType, String subscriptionOfferId) {
        // Rejected on the caller's thread while shutting down, with error 0.
        if (isShuttingDown) {
            sendPurchaseFailure(productId, 0, "purchase: shutting down");
            return;
        }
        boolean posted = runOnUiThread(() -> purchaseImpl(productId, productType, subscriptionOfferId));
        if (!posted) {
            sendPurchaseFailure(productId, 0, "purchase: failed to post to UI thread");
        }
    }

    private void purchaseImpl(String productId, int productType, String subscriptionOfferId) {
        try {
            // Not connected: reported with error 5 before any cache lookup.
            if (!isReady("purchase")) {
                sendPurchaseFailure(productId, 5, "BillingClient not ready");
                return;
            }
            // launchBillingFlow needs a live Activity; without one the purchase fails with error
            // 1.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                sendPurchaseFailure(productId, 1, "Activity is null, finishing, or destroyed");
                return;
            }
            ProductDetails productDetails = productDetailsCache.get(productId);
            // An uncached product gets a single-product query using the type learned from an
            // earlier fetchProducts; with no such type the purchase fails with error 2.
            if (productDetails == null) {
                // Produit absent du cache : tenter une récupération à la demande avant d'échouer.
                if (billingClient != null && billingClient.isReady()) {
                    logd("purchaseImpl: product " + productId + " not in cache, attempting on-demand fetch");
                    Integer ptype = productTypeMap.get(productId);
                    if (ptype == null) {
                        // Type inconnu : impossible de choisir INAPP ou SUBS pour la requête.
                        logw("purchaseImpl: product type unknown for " + productId +
                                " (productTypeMap has " + productTypeMap.size() + " entries)");
                        sendPurchaseFailure(productId, 2,
                                "Store data not loaded yet — please try again in a moment.");
                        return;
                    }
                    // Type 2 is queried as SUBS; any other known type as INAPP.
                    String pType = (ptype.intValue() == 2) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                            .setProductList(java.util.Collections.singletonList(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(productId).setProductType(pType).build()))
                            .build();
                    billingClient.queryProductDetailsAsync(params, (result, response) -> {
                        runOnUiThread(() -> {
                            try {
                                if (result.getResponseCode() == 0 &&
                                        response != null &&
                                        response.getProductDetailsList() != null &&
                                        !response.getProductDetailsList().isEmpty()) {
                                    // The first returned product is cached and the purchase
                                    // continues on the UI thread with it.
                                    ProductDetails fetched = response.getProductDetailsList().get(0);
                                    productDetailsCache.put(fetched.getProductId(), fetched);
                                    logd("purchaseImpl: on-demand fetch succeeded for " + productId);
                                    launchPurchaseFlow(productId, productType, fetched, subscriptionOfferId);
                                } else {
                                    sendPurchaseFailure(productId, 2,
                                            "Product not found after on-demand fetch (code=" + result.getResponseCode() + ")");
                                }
                            } catch (Exception e) {
                                loge("purchaseImpl on-demand fetch callback error", e);
                                sendPurchaseFailure(productId, 0, "on-demand fetch error: " + e.getMessage());
                            }
                        });
                    });
                    // Returns now; success or PurchaseFailed comes from the query callback.
                    return;
                }
                sendPurchaseFailure(productId, 2,
                        "Product not cached and BillingClient not ready (offline?)");
                return;
            }
            launchPurchaseFlow(productId, productType, productDetails, subscriptionOfferId);
        } catch (Exception e) {
            loge("purchaseImpl() error", e);
            sendPurchaseFailure(productId, 0, "purchase error: " + e.getMessage());
        }
    }

    private void launchPurchaseFlow(String productId, int productType, ProductDetails productDetails, String subscriptionOfferId) {
        try {
            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails);
            // Pour les abonnements, sélectionner l'offre à utiliser.
            List<ProductDetails.SubscriptionOfferDetails> subOffers = productDetails.getSubscriptionOfferDetails();
            // Offer selection runs only when the product has subscription offers; one-time
            // products skip it.
            if (subOffers != null && !subOffers.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails baseOfferDetails = null;
                ProductDetails.SubscriptionOfferDetails selectedOffer = null;
                // 1. L'offerId demandé par C#.
                if (subscriptionOfferId != null && !subscriptionOfferId.isEmpty()) {
                    for (var offer : subOffers) {
                        // Offer ids match case-insensitively; a base plan (null offerId) can never
                        // match a requested id.
                        if (subscriptionOfferId.equalsIgnoreCase(offer.getOfferId())) {
                            selectedOffer = offer;
                            break;
                        }
                    }
                    if (selectedOffer == null) {
                        logw("purchase: requested subscriptionOfferId '" + subscriptionOfferId +
                                "' not found for " + productId + ", using default selection");
                    }
                }
                // 2. À défaut : la première offre avec offerId, sinon le dernier plan de base (offerId == null).
                if (selectedOffer == null) {
                    int baseOfferCount = 0;
                    for (var offer : subOffers) {
                        if (offer.getOfferId() != null) {
                            // The first offer with an offerId wins over any base plan;
                            // baseOfferDetails ends as the last base plan seen.
                            if (selectedOffer == null) selectedOffer = offer;
                        } else {
                            baseOfferCount++;
                            baseOfferDetails = offer;
                        }
                    }
                    if (baseOfferCount > 1) {
                        logw("purchase: " + productId + " has " + baseOfferCount +
                                " base plans — only one is supported. Selection may not match displayed price.");
                    }
                }
                // 3. Dernier recours : la première offre.
                if (selectedOffer == null) {
                    // Example: offers [base A, promo P, base B] with no requested id select P;
                    // [base A, base B] select B and log the multiple base plans.
                    selectedOffer = (baseOfferDetails != null) ? baseOfferDetails : subOffers.get(0);
                }
                String offerToken = selectedOffer.getOfferToken();
                if (offerToken != null) {
                    // The token tells launchBillingFlow which subscription offer was chosen.
                    paramsBuilder.setOfferToken(offerToken);
                } else {
                    logw("purchase: offerToken is null for subscription " + productId);
                }
                logd("subOffer req=" + (subscriptionOfferId != null ? subscriptionOfferId : "") +
                        " got=" + (selectedOffer.getOfferId() != null ? selectedOffer.getOfferId() : "base"));
            }
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(paramsBuilder.build()));
            // Identifiants d'attribution, renvoyés dans les achats via getAccountIdentifiers().
            if (pendingPlayerId != null && !pendingPlayerId.isEmpty()) {
                builder.setObfuscatedAccountId(pendingPlayerId);
                if (pendingProfileId != null && !pendingProfileId.isEmpty()) {
                    builder.setObfuscatedProfileId(pendingProfileId);
                    logd("purchase: ids accountId=" + pendingPlayerId + " profileId=" + pendingProfileId);
                } else {
                    logd("purchase: ids accountId=" + pendingPlayerId + " profileId=<empty>");
                }
            } else if (pendingProfileId != null && !pendingProfileId.isEmpty()) {
                logw("purchase: pendingPlayerId empty — falling back to pendingProfileId on obfuscatedAccountId for " + productId);
                builder.setObfuscatedAccountId(pendingProfileId);
            } else {
                logw("purchase: both pendingPlayerId and pendingProfileId empty for " + productId);
            }
            BillingFlowParams billingFlowParams = builder.build();
            // Opens the Play purchase UI; the purchase itself is reported later through
            // onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (result.getResponseCode() != 0) {
                // Launch codes are mapped to C# error codes, e.g. 7 becomes 6.
                sendPurchaseFailure(productId, mapBillingError(result.getResponseCode()),
                        "launchBillingFlow failed: " + result.getResponseCode() + " " + result.getDebugMessage());
            } else {
                // Remembered so a cancel or error reported without a purchase list can still name
                // the product.
                pendingPurchaseProductId = productId;
            }
        } catch (Exception e) {
            loge("launchPurchaseFlow() error", e);
            sendPurchaseFailure(productId, 0, "launchPurchaseFlow error: " + e.getMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        runOnUiThread(() -> {
            try {
                if (isShuttingDown) return;
                int code = result.getResponseCode();
                logd("onPurchasesUpdated: code=" + code + " purchases=" + (purchases != null ? purchases.size() : "null"));
                // Only code 0 with a non-null list delivers purchases; code 0 with a null list
                // sends nothing.
                if (code == 0 && purchases != null) {
                    // Abonnements : ne garder que l'achat le plus récent par produit.
                    // Type inconnu : l'achat est différé jusqu'au prochain fetchProducts.
                    Map<String, Purchase> latestSubPurchase = null;
                    for (Purchase purchase : purchases) {
                        String pid = extractProductIdFromPurchase(purchase);
                        Integer ptype = productTypeMap.get(pid);
                        if (ptype != null && ptype.intValue() == 2) {
                            if (latestSubPurchase == null) latestSubPurchase = new HashMap<>();
                            Purchase existing = latestSubPurchase.get(pid);
                            // Strictly older loses; with equal times the later entry in the list
                            // replaces the earlier. Example: times 100 then 50 keep 100; 100 then
                            // 100 keep the second.
                            if (existing != null && purchase.getPurchaseTime() < existing.getPurchaseTime()) {
                                logw("onPurchasesUpdated: sub dedup pid=" + pid
                                        + " dropping older orderId=" + purchase.getOrderId()
                                        + " (time=" + purchase.getPurchaseTime() + ")"
                                        + " keeping orderId=" + existing.getOrderId()
                                        + " (time=" + existing.getPurchaseTime() + ")");
                                continue;
                            }
                            latestSubPurchase.put(pid, purchase);
                            if (existing != null) {
                                logw("onPurchasesUpdated: sub dedup pid=" + pid
                                        + " dropping orderId=" + existing.getOrderId()
                                        + " (time=" + existing.getPurchaseTime() + ")"
                                        + " keeping orderId=" + purchase.getOrderId()
                                        + " (time=" + purchase.getPurchaseTime() + ")");
                            }
                            continue;
                        }
                        // Known non-subscription types are processed in list order; subscriptions
                        // are processed after the loop.
                        if (ptype != null) {
                            processPurchase(purchase, ptype);
                        } else {
                            // At 20 deferred purchases, the oldest is discarded before the new one
                            // is added.
                            if (pendingTypeResolutionPurchases.size() >= MAX_PENDING_TYPE_RESOLUTION) {
                                loge("pendingTypeResolution overflow cap=" + MAX_PENDING_TYPE_RESOLUTION
                                        + ", dropping pid=" + extractProductIdFromPurchase(pendingTypeResolutionPurchases.get(0)));
                                pendingTypeResolutionPurchases.remove(0);
                            }
                            pendingTypeResolutionPurchases.add(purchase);
                            logd("onPurchasesUpdated: deferring pid=" + pid + " (type unknown, waiting for fetchProducts)");
                        }
                    }
                    if (latestSubPurchase != null) {
                        for (Purchase sp : latestSubPurchase.values()) {
                            // Each surviving subscription still passes through processPurchase's
                            // coalescing window, which also compares it with one held from an
                            // earlier update.
                            processPurchase(sp, 2);
                        }
                    }
                } else if (code == 1) {
                    String productIdPurchase = extractProductId(purchases);
                    // The cancel names the product in the list, otherwise the one from the last
                    // successful launchBillingFlow.
                    String pidForCancel = productIdPurchase.isEmpty() ? pendingPurchaseProductId : productIdPurchase;
                    sendPurchaseFailure(pidForCancel, 1, "User cancelled");
                    // Cleared after a cancel or an error, but not after a success.
                    pendingPurchaseProductId = "";
                } else {
                    String productIdPurchase = extractProductId(purchases);
                    sendPurchaseFailure(productIdPurchase.isEmpty() ? pendingPurchaseProductId : productIdPurchase,
                            mapBillingError(code),
                            "Purchase update error: " + code + " " + result.getDebugMessage());
                    pendingPurchaseProductId = "";
                }
            } catch (Exception e) {
                loge("onPurchasesUpdated() error", e);
            }
        });
    }

    // FINISH TRANSACTION (Consommable & non-Consommable)

    /**
     * Finalise (consomme ou acquitte) une transaction auprès de Google Play.
     * Si le client n'est pas prêt, la requête est mise en file jusqu'à la reconnexion.
     */
    public void finishTransaction(String purchaseToken, boolean isConsumable) {
        try {
            // A null or empty token is answered at once with a failed TransactionFinished instead
            // of being sent to Play.
            if (purchaseToken == null || purchaseToken.isEmpty()) {
                logw("finishTransaction: empty purchase token");
                sendFinishResult(purchaseToken, false);
                return;
            }
            // Always starts at attempt 0, so a disconnected client queues the request.
            boolean posted = runOnUiThread(() -> finishTransactionInternal(purchaseToken, isConsumable, 0));
            if (!posted) {
                sendFinishResult(purchaseToken, false);
            }
        } catch (Exception e) {
            loge("finishTransaction() error", e);
            sendFinishResult(purchaseToken, false);
        }
    }

    /**
     * Implémentation interne pour finishTransaction.
     * @param attempt numéro de tentative courante (0 = premier essai) utilisé pour la stratégie de réessai exponentiel.
     */
    private void finishTransactionInternal(String purchaseToken, boolean isConsumable, int attempt) {
        if (isShuttingDown) {
            logw("finishTransactionInternal: shutting down");
            return;
        }
        // Attempt 0 queues the request for the next successful setup; a retry that finds the
        // client gone fails at once instead of queuing.
        if (billingClient == null || !billingClient.isReady()) {
            if (attempt == 0) {
                // Premier essai : mise en file, vidée dans onBillingSetupFinished.
                synchronized (pendingFinishRequests) {
                    if (pendingFinishRequests.size() >= MAX_PENDING_FINISH_REQUESTS) {
                        // The queue is full at 20: the oldest token is dropped and reported as
                        // failed, so Unity still gets an answer for it.
                        PendingFinish dropped = pendingFinishRequests.remove(0);
                        loge("pendingFinishRequests overflow cap=" + MAX_PENDING_FINISH_REQUESTS
                                + ", dropping tokenLen=" + (dropped.purchaseToken != null ? dropped.purchaseToken.length() : 0));
                        sendFinishResult(dropped.purchaseToken, false);
                    }
                    pendingFinishRequests.add(new PendingFinish(purchaseToken, isConsumable));
                }
                logd("finishTransaction: not ready, queued tokenLen=" + purchaseToken.length());
            } else {
                logw("finishTransaction: disconnected during retry attempt=" + attempt);
                sendFinishResult(purchaseToken, false);
            }
            return;
        }
        // Garantit un seul traitement du résultat par appel.
        java.util.concurrent.atomic.AtomicBoolean finishResultSent = new java.util.concurrent.atomic.AtomicBoolean(false);
        // Consumables are consumed so they can be bought again; everything else is acknowledged.
        if (isConsumable) {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            // Play's callback is re-posted to the UI thread before the result is handled.
            billingClient.consumeAsync(params, (br, outToken) -> runOnUiThread(() -> {
                if (!finishResultSent.compareAndSet(false, true)) return;
                handleFinishResult(br, purchaseToken, isConsumable, attempt);
            }));
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.acknowledgePurchase(params, br -> runOnUiThread(() -> {
                if (!finishResultSent.compareAndSet(false, true)) return;
                handleFinishResult(br, purchaseToken, isConsumable, attempt);
            }));
        }
    }

    /**
     * Traite un résultat de finalisation ; réessaie avec backoff exponentiel sur erreur transitoire.
     */
    private void handleFinishResult(BillingResult br, String purchaseToken, boolean isConsumable, int attempt) {
        try {
            int code = br.getResponseCode();
            if (code == 0) {
                logd("finishTransaction OK: tokenLen=" + purchaseToken.length() + " attempt=" + attempt);
                sendFinishResult(purchaseToken, true);
            } else if (attempt < FINISH_MAX_RETRIES && isTransientError(code)) {
                // Délai : 2s, 4s, 8s.
                long delay = (1L << attempt) * 2000L;
                // Example: code 12 on attempt 1 waits (1 << 1) * 2000 = 4000 ms, then runs attempt
                // 2.
                logw("finishTransaction transient error code=" + code + " attempt=" + attempt + " retrying in " + delay + "ms");
                // Posted on mainHandler, so shutdown's removeCallbacksAndMessages cancels pending
                // retries.
                mainHandler.postDelayed(() -> {
                    if (!isShuttingDown) {
                        // The retry reruns finishTransactionInternal, which fails at once if the
                        // client disconnected meanwhile.
                        finishTransactionInternal(purchaseToken, isConsumable, attempt + 1);
                    }
                }, delay);
            } else {
                logw("finishTransaction FAILED: code=" + code + " msg=" + br.getDebugMessage()
                        + " attempt=" + attempt + " tokenLen=" + purchaseToken.length());
                // Non-transient codes such as 7 fail on the first try; transient ones fail once
                // attempt 3 is reached.
                sendFinishResult(purchaseToken, false);
            }
        } catch (Exception e) {
            loge("handleFinishResult exception", e);
            sendFinishResult(purchaseToken, false);
        }
    }

    /** Indique si le code de réponse figure parmi les erreurs transitoires. */
    private boolean isTransientError(int code) {
        // Linear scan of the four transient codes; e.g. -1 is transient, 6 is not.
        for (int t : FINISH_RETRY_TRANSIENT) {
            if (t == code) return true;
        }
        return false;
    }

    // RESTORE

    /**
     * Relance la requête des achats existants et envoie à Unity l'événement 'RestoreInitiated' {"success", "error"}.
     */
    public void restoreTransactions() {
        boolean posted = runOnUiThread(() -> {
            try {
                // When the client is not ready, RestoreInitiated reports the failure.
                if (!isReady("restoreTransactions")) throw new IllegalStateException("BillingClient not ready");
                // Success is reported as soon as the query starts; the restored purchases arrive
                // later as PurchaseSucceeded or PurchaseDeferred messages from processPurchase.
                queryExistingPurchases();
                try {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("error", "");
                    MIDBillingBridge.sendToUnity(receiverName, "RestoreInitiated", result.toString());
                } catch (Exception e) {
                    loge("restoreTransactions result error", e);
                }
            } catch (Exception e) {
                loge("restoreTransactions() error", e);
                try {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    // The error text is the exception message, e.g. "BillingClient not ready" when
                    // not connected.
                    result.put("error", e.getMessage());
                    MIDBillingBridge.sendToUnity(receiverName, "RestoreInitiated", result.toString());
                } catch (Exception inner) {
                    loge("restoreTransactions error result error", inner);
                }
            }
        });
        // Posting fails while shutting down or without an Activity; Unity still gets a failed
        // RestoreInitiated.
        if (!posted) {
            try {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("error", "Failed to post to UI thread");
                MIDBillingBridge.sendToUnity(receiverName, "RestoreInitiated", result.toString());
            } catch (Exception e) {
                loge("restoreTransactions fallback error", e);
            }
        }
    }

    // SETTERS CUSTOM RECEIPT DATA

    /**
     * Stocke les identifiants (profil / joueur) transmis aux prochains launchBillingFlow.
     */
    public void setCustomReceiptData(String profileId, String playerId) {
        // null est remplacé par une chaîne vide.
        final String profile = (profileId != null) ? profileId : "";
        final String player = (playerId != null) ? playerId : "";
        // Applied on the UI thread, where launchPurchaseFlow reads them; while shutting down the
        // new values are not stored.
        runOnUiThread(() -> {
            pendingProfileId = profile;
            pendingPlayerId = player;
        });
    }

    // PRIVATE HELPERS

    /**
     * Interroge les achats INAPP existants, puis enchaîne sur les abonnements.
     */
    private void queryExistingPurchases() {
        // Known-type INAPP purchases are processed now and unknown ones deferred for
        // fetchProducts; the SUBS query then starts from this callback even when the INAPP query
        // failed or its handling threw.
        try {
            if (billingClient == null || !billingClient.isReady()) return;
            logd("queryExistingPurchases: launching INAPP query (SUBS will follow)");
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (result, purchases) -> runOnUiThread(() -> {
                        try {
                            logd("queryExistingPurchases INAPP: code=" + result.getResponseCode()
                                    + " count=" + (purchases != null ? purchases.size() : 0));
                            if (result.getResponseCode() == 0 && purchases != null) {
                                for (Purchase purchase : purchases) {
                                    String pid = extractProductIdFromPurchase(purchase);
                                    // Type inconnu : différer jusqu'au prochain fetchProducts.
                                    Integer ptype = productTypeMap.get(pid);
                                    if (ptype != null) {
                                        processPurchase(purchase, ptype);
                                    } else {
                                        // At 20 deferred purchases, the oldest is discarded before
                                        // the new one is added.
                                        if (pendingTypeResolutionPurchases.size() >= MAX_PENDING_TYPE_RESOLUTION) {
                                            loge("pendingTypeResolution overflow cap=" + MAX_PENDING_TYPE_RESOLUTION
                                                    + ", dropping pid=" + extractProductIdFromPurchase(pendingTypeResolutionPurchases.get(0)));
                                            pendingTypeResolutionPurchases.remove(0);
                                        }
                                        pendingTypeResolutionPurchases.add(purchase);
                                        logd("queryExistingPurchases: deferring INAPP pid=" + pid
                                                + " (type unknown, waiting for fetchProducts)");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            loge("queryPurchasesAsync INAPP callback error", e);
                        }
                        // La requête SUBS est lancée après la réponse INAPP.
                        queryExistingSubscriptions();
                    })
            );
        } catch (Exception e) {
            loge("queryExistingPurchases() error", e);
        }
    }

    /** Requête SUBS, appelée depuis le callback INAPP. */
    private void queryExistingSubscriptions() {
        // Each owned subscription is processed as type 2 without a productTypeMap lookup; several
        // purchases of one product are narrowed by processPurchase's coalescing window when the
        // delay is above 0.
        try {
            if (billingClient == null || !billingClient.isReady()) return;
            logd("queryExistingSubscriptions: launching SUBS query");
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    (result, purchases) -> runOnUiThread(() -> {
                        try {
                            logd("queryExistingSubscriptions SUBS: code=" + result.getResponseCode()
                                    + " count=" + (purchases != null ? purchases.size() : 0));
                            if (result.getResponseCode() == 0 && purchases != null) {
                                for (Purchase p : purchases) {
                                    processPurchase(p, 2);
                                }
                            }
                        } catch (Exception e) {
                            loge("queryPurchasesAsync SUBS callback error", e);
                        }
                    })
            );
        } catch (Exception e) {
            loge("queryExistingSubscriptions() error", e);
        }
    }

    /**
     * Traitement selon PurchaseState :
     * - PENDING : PurchaseDeferred envoyé à Unity.
     * - PURCHASED : PurchaseSucceeded (les abonnements passent par la fenêtre de regroupement).
     * - autres états : ignorés.
     */
    private void processPurchase(Purchase purchase, int defaultProductType) {
        if (purchase == null) {
            return;
        }
        try {
            int state = purchase.getPurchaseState();
            logd("processPurchase: pid=" + extractProductIdFromPurchase(purchase) + " state=" + state +
                    " orderId=" + purchase.getOrderId() +
                    " tokenLen=" + (purchase.getPurchaseToken() != null ? purchase.getPurchaseToken().length() : 0));
            // PENDING purchases become PurchaseDeferred with productId and orderId; they skip the
            // Unity-ready queue and are sent again each time the purchase is seen.
            if (state == Purchase.PurchaseState.PENDING) {
                String pid = extractProductIdFromPurchase(purchase);
                try {
                    JSONObject deferred = new JSONObject();
                    deferred.put("productId", pid);
                    deferred.put("transactionId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                    // Sent under the delivery lock so it cannot interleave with a flush of queued
                    // successes.
                    synchronized (purchaseDeliveryLock) {
                        MIDBillingBridge.sendToUnity(receiverName, "PurchaseDeferred", deferred.toString());
                    }
                } catch (Exception e) {
                    loge("processPurchase deferred error", e);
                }
                return;
            }
            // Any other state, such as an unspecified one, produces no message.
            if (state != Purchase.PurchaseState.PURCHASED) {
                return;
            }
            String json = buildTransactionJSON(purchase, defaultProductType);
            // A JSON build failure is reported as a purchase failure with error 0.
            if (json == null) {
                sendPurchaseFailure(extractProductIdFromPurchase(purchase), 0,
                        "buildTransactionJSON failed");
                return;
            }
            String productId = extractProductIdFromPurchase(purchase);
            boolean isSub = (defaultProductType == 2);
            // Abonnements : retenir la livraison subCoalesceDelayMs et ne garder que l'achat le plus récent par produit.
            if (isSub && subCoalesceDelayMs > 0) {
                long purchaseTime = purchase.getPurchaseTime();
                PendingSubDelivery existing = pendingSubDeliveries.get(productId);
                // Un achat plus ancien que celui retenu est ignoré ; sinon il le remplace.
                if (existing != null && purchaseTime < existing.purchaseTimeMs) {
                    logw("processPurchase: sub coalesce dropping older pid=" + productId +
                            " time=" + purchaseTime + " heldTime=" + existing.purchaseTimeMs +
                            " orderId=" + purchase.getOrderId());
                    return;
                }
                // A newer or same-time purchase replaces the held one and restarts the delay.
                // Example with delay 1000: A (time 100) held at t=0, then B (time 200) at t=400
                // cancels A, and B is delivered at t=1400.
                if (existing != null) {
                    mainHandler.removeCallbacks(existing.runnable);
                    pendingSubDeliveries.remove(productId);
                    logw("processPurchase: sub coalesce replacing pid=" + productId +
                            " heldTime=" + existing.purchaseTimeMs + " newTime=" + purchaseTime +
                            " orderId=" + purchase.getOrderId());
                }
                final String finalJson = json;
                Runnable r = () -> {
                    if (isShuttingDown) return;   // shutdown() a déjà livré les abonnements retenus
                    // The entry is removed before delivering, so a later purchase of this product
                    // opens a new window.
                    pendingSubDeliveries.remove(productId);
                    deliverPurchaseToUnity(finalJson);
                };
                pendingSubDeliveries.put(productId, new PendingSubDelivery(json, r, purchaseTime));
                // Runs on the main looper after the delay, unless shutdown sends the payload
                // first.
                mainHandler.postDelayed(r, subCoalesceDelayMs);
                return;
            }
            // Non-subscriptions, and subscriptions when the delay is 0, are delivered immediately.
            deliverPurchaseToUnity(json);
        } catch (Exception e) {
            loge("processPurchase() error", e);
        }
    }

    /**
     * Livre un JSON de transaction à Unity, ou le met en file tant que Unity n'est pas prêt.
     */
    private void deliverPurchaseToUnity(String json) {
        // Lock order is purchaseDeliveryLock then queuedPurchases, as in flushQueuedPurchases; the
        // queue is capped at 50 by dropping its oldest entry.
        synchronized (purchaseDeliveryLock) {
            boolean readySnapshot;
            synchronized (queuedPurchases) {
                readySnapshot = isUnityReady;
                if (!readySnapshot) {
                    if (queuedPurchases.size() >= MAX_QUEUED_PURCHASES) {
                        loge("queuedPurchases overflow cap=" + MAX_QUEUED_PURCHASES + ", dropping oldest");
                        queuedPurchases.remove(0);
                    }
                    queuedPurchases.add(json);
                }
            }
            // Sent while still holding the delivery lock, so it cannot overtake payloads that a
            // concurrent flush is sending.
            if (readySnapshot) {
                MIDBillingBridge.sendToUnity(receiverName, "PurchaseSucceeded", json);
            }
        }
    }

    /**
     * Builds the PurchaseSucceeded payload. Uid example: profile id "p1" with account id "a1"
     * gives "p1"; an empty profile id gives "a1"; no account identifiers give "".
     */
    private String buildTransactionJSON(Purchase purchase, int productType) {
        try {
            String productId = extractProductIdFromPurchase(purchase);
            // Type négatif : type en cache, sinon 1.
            int productTypeFinal = productType;
            // A negative type means look it up: the cached type, or 1 when the product is unknown.
            if (productTypeFinal < 0) {
                Integer cached = productTypeMap.get(productId);
                productTypeFinal = (cached != null) ? cached : 1;
            }
            String uid = "";
            String uidSource = "none";    // source de l'uid, pour les logs
            String accountId = "";
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                String profileId = accountIdentifiers.getObfuscatedProfileId();
                String playerId  = accountIdentifiers.getObfuscatedAccountId();
                // Used only in the debug log below, not in the payload.
                accountId = playerId != null ? playerId : "";
                if (profileId != null && !profileId.isEmpty()) {
                    uid = profileId;
                    uidSource = "profile";
                } else if (playerId != null) {
                    // Pas de profileId : repli sur l'accountId obfusqué.
                    uid = playerId;
                    uidSource = "account-fallback";
                }
            }
            JSONObject json = new JSONObject();
            json.put("ProductId", productId);
            json.put("TransactionId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
            json.put("PurchaseToken", purchase.getPurchaseToken() != null ? purchase.getPurchaseToken() : "");
            json.put("Uid", uid);
            // ReceiptData0 = originalJson (payload signé), ReceiptData1 = signature.
            if (purchase.getOriginalJson() == null) {
                logw("buildTransactionJSON: originalJson is null for pid=" + productId);
            }
            if (purchase.getSignature() == null) {
                logw("buildTransactionJSON: signature is null for pid=" + productId);
            }
            // A missing receipt or signature is sent as an empty string, after the warnings above.
            json.put("ReceiptData0", purchase.getOriginalJson() != null ? purchase.getOriginalJson() : "");
            json.put("ReceiptData1", purchase.getSignature() != null ? purchase.getSignature() : "");
            json.put("Quantity", purchase.getQuantity());
            json.put("ProductType", productTypeFinal);
            logd("buildTransactionJSON: pid=" + productId
                    + " tid=" + (purchase.getOrderId() != null ? purchase.getOrderId() : "null")
                    + " uid=" + uid
                    + " uidSrc=" + uidSource
                    + " accId=" + accountId
                    + " rd0Len=" + (purchase.getOriginalJson() != null ? purchase.getOriginalJson().length() : 0)
                    + " rd1Len=" + (purchase.getSignature() != null ? purchase.getSignature().length() : 0)
                    + " q=" + purchase.getQuantity()
                    + " type=" + productTypeFinal);
            return json.toString();
        } catch (Exception e) {
            loge("buildTransactionJSON() error for pid=" + extractProductIdFromPurchase(purchase), e);
            return null;
        }
    }

    /**
     * Logs why the named operation cannot run and returns false while shutting down or
     * disconnected.
     */
    private boolean isReady(String operation) {
        if (isShuttingDown) {
            logw(operation + ": shutting down");
            return false;
        }
        if (billingClient == null || !billingClient.isReady()) {
            logw(operation + ": BillingClient not ready");
            return false;
        }
        return true;
    }

    /**
     * Only the first product of a purchase is used; "" results when the purchase lists no products
     * or getProducts throws.
     */
    private String extractProductIdFromPurchase(Purchase purchase) {
        try {
            List<String> products = purchase.getProducts();
            if (products != null && !products.isEmpty()) return products.get(0);
        } catch (Exception e) {
            loge("extractProductIdFromPurchase error", e);
        }
        return "";
    }

    /**
     * Product of the first purchase in the list, or "" for a null or empty list.
     */
    private String extractProductId(List<Purchase> purchases) {
        if (purchases != null && !purchases.isEmpty()) {
            return extractProductIdFromPurchase(purchases.get(0));
        }
        return "";
    }

    /**
     * PurchaseFailed payload {"productId","error","message"}; a null productId is sent as "" and a
     * null message as "Unknown error".
     */
    private void sendPurchaseFailure(String productId, int error, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", productId != null ? productId : "");
            json.put("error",     error);
            json.put("message",   message != null ? message : "Unknown error");
            MIDBillingBridge.sendToUnity(receiverName, "PurchaseFailed", json.toString());
        } catch (Exception e) {
            loge("sendPurchaseFailure error", e);
        }
    }

    /**
     * TransactionFinished payload {"transactionId","success"}; a null token is sent as "".
     */
    private void sendFinishResult(String purchaseToken, boolean success) {
        try {
            JSONObject json = new JSONObject();
            // Contrat C# : la clé `transactionId` porte le jeton d'achat.
            json.put("transactionId", purchaseToken != null ? purchaseToken : "");
            json.put("success",       success);
            MIDBillingBridge.sendToUnity(receiverName, "TransactionFinished", json.toString());
        } catch (Exception e) {
            loge("sendFinishResult error", e);
        }
    }

    /** Convertit un code de réponse Play Billing en code d'erreur transmis à C#. */
    private int mapBillingError(int billingResponseCode) {
        // Examples: 1 gives 1, 4 gives 2, -2 and 3 give 3, -3, -1 and 2 give 5, 7 gives 6; any
        // other code, such as 6 or 12, gives 0.
        switch (billingResponseCode) {
            case 1:                                         return 1;
            case 4:                                         return 2;
            case -2:
            case 3:                                         return 3;
            case -3:
            case -1:
            case 2:                                         return 5;
            case 7:                                         return 6;
            default:                                        return 0;
        }
    }
}
