/*
 * Applies a cached live-ops config for the cache key, then keeps requesting a fresh one until a
 * response parses or the client declines another retry. The cached config is applied first and
 * arms a timeout task, and it is recorded on the client so the failure path can report whether it
 * is in use. The client holds the shared state: attempt count, timer, cached config, and
 * lock-guarded isActive flag. Event coroutines launch only once EventScopeHolder reports ready;
 * otherwise those events are skipped.
 */
package com.velsavio.madsandroidsdk.config

import com.velsavio.madsandroidsdk.events.helper.EventScopeHolder
import com.velsavio.madsandroidsdk.events.helper.LogCachedConfigCoroutine
import com.velsavio.madsandroidsdk.events.helper.LogConfigRequestCoroutine
import com.velsavio.madsandroidsdk.events.helper.ReportConfigStateCoroutine
import com.velsavio.madsandroidsdk.parameters.Segmentation
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import java.util.Timer
import kotlinx.coroutines.launch

internal class LiveOpsConfigFetchLambda(
    private val client: LiveOpsConfigClient,
    private val cacheKey: String,
    private val segmentation: Segmentation?,
) {
    suspend operator fun invoke() {
        val cachedConfig = client.readCachedConfig(cacheKey)
        if (cachedConfig != null) {
            Configs.configure(cachedConfig)
            // Log cached config fetched
            MediationUtils.log(LogLevel.DEBUG, "MAds SDK - LiveOps - Request - Cached Configuration Fetched ✅")
            if (EventScopeHolder.isReady()) {
                EventScopeHolder.scope.value.launch { LogCachedConfigCoroutine() }
            }

            // Timeout in seconds from the cached config, 10 s when absent
            Timer().also { timer ->
                val timeoutMs = cachedConfig.requestSettings.timeout?.let { (it * 1000).toLong() } ?: 10000L
                timer.schedule(ConfigTimeoutTask(client, cachedConfig), timeoutMs)
                client.timer = timer
            }
        }
        // This is assigned even when null, so the failure branch sees whether this run has a
        // cached config.
        client.cachedConfig = cachedConfig

        val params: Map<String, Any> = client.buildParams(segmentation)

        /* LIVEOPS REQUEST */
        while (true) {
            // The count is incremented before logging, so the first pass logs attempt 1.
            client.attempts++

            // Log config request (with attempt number)
            MediationUtils.log(LogLevel.DEBUG, "MAds SDK - LiveOps - Request - Requesting Configuration - Attempt: ${client.attempts}")
            if (EventScopeHolder.isReady()) {
                EventScopeHolder.scope.value.launch { LogConfigRequestCoroutine() }
            }

            val request = client.buildRequest(cacheKey, params)
            val response = client.send(request)
            val liveOpsConfig = client.parse(response)

            if (liveOpsConfig != null) {
                Configs.configure(liveOpsConfig)
                // Log live-ops configuration fetched
                MediationUtils.log(LogLevel.DEBUG, "MAds SDK - LiveOps - Request - LiveOps Configuration Fetched ✅")
                client.applyConfig(liveOpsConfig, false)
                break
            } else {
                // isActive is read under client.lock, so failure reporting and handling follow its
                // current value.
                val active = synchronized(client.lock) { client.isActive }
                if (active) {
                    val isFetchingCache = client.cachedConfig != null
                    // Report whether a cached config is in use
                    if (EventScopeHolder.isReady()) {
                        EventScopeHolder.scope.value.launch { ReportConfigStateCoroutine(isFetchingCache) }
                    }
                    client.handleFailure(response)
                }
                // The loop has no delay of its own and ends only after a parsed config or a
                // refused retry.
                if (!client.shouldRetry()) break
            }
        }
    }
}
