/*
 * Assembles a java.net.URI from a scheme, host, optional port, path segments, query parameters and
 * fragment, which are collected through chained setters that each return the same builder.
 * setEndpoint parses a full URI string and passes its parts back through those same setters, so
 * later calls can add to a parsed endpoint. tryBuild form-encodes every piece and joins them into
 * one string for the URI constructor. tryBuild does not clear the collected state, so a later call
 * builds on everything gathered before.
 */
package com.velsavio.oneringandroid.network

import com.velsavio.oneringandroid.logger.base.error
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class URIBuilder {

    private var scheme: String? = null
    private var host: String? = null
    private var port: Int? = null
    /**
     * Segments are stored unencoded and in insertion order. tryBuild encodes each one separately.
     */
    private val pathSegments = mutableListOf<String>()
    /**
     * Keyed by name, so adding the same name twice keeps only the last value. mutableMapOf gives a
     * LinkedHashMap, so the query keeps insertion order.
     */
    private val queryParams = mutableMapOf<String, String>()
    private var fragment: String? = null

    fun addPathSegment(segment: String): URIBuilder {
        if (segment.isNotEmpty()) {
            // A value containing slashes becomes several segments, so "a/b" adds "a" and "b".
            // Empty pieces between slashes, as in "a//b", are kept.
            pathSegments.addAll(segment.split("/"))
        }
        return this
    }

    fun addQueryParameter(name: String, value: String): URIBuilder {
        queryParams[name] = value
        return this
    }

    fun setEndpoint(endpoint: String): URIBuilder {
        val uri = try {
            URI(endpoint)
        } catch (e: URISyntaxException) {
            error(NetworkLogger, "Failed parsing endpoint \"$endpoint\": ${e.localizedMessage}")
            // If URI cannot parse the string, the builder is left unchanged apart from the logged
            // error.
            return this
        }

        uri.scheme?.also { scheme ->
            setScheme(scheme)
        }
        uri.host?.also { host ->
            setHost(host)
        }
        // URI reports a missing port as -1, which is filtered out here.
        uri.port.takeIf { it != -1 }?.also { port ->
            setPort(port)
        }
        // uri.path is decoded and starts with "/" when absolute, so the first split piece is empty
        // and addPathSegment drops it. "/v1/items" adds "v1" and "items".
        uri.path?.also { path ->
            path.split("/").forEach { pathSegment ->
                addPathSegment(pathSegment)
            }
        }
        uri.query?.also { query ->
            query.split("&").map {
                // Only pairs with exactly one "=" are kept. "a=1" survives, while "flag" and
                // "a=1=2" are dropped. The query text is in decoded form, and tryBuild encodes it
                // again.
                it.split("=")
            }.filter {
                it.size == 2
            }.forEach { splitQuery ->
                addQueryParameter(splitQuery[0], splitQuery[1])
            }
        }
        uri.fragment?.also { fragment ->
            setFragment(fragment)
        }
        return this
    }

    fun setFragment(fragment: String): URIBuilder {
        this.fragment = fragment
        return this
    }

    fun setHost(host: String): URIBuilder {
        this.host = host
        return this
    }

    fun setPort(port: Int?): URIBuilder {
        // Passing null clears the port. Zero and negative values are ignored and leave any earlier
        // port in place.
        if (port == null || port > 0) {
            this.port = port
        }
        return this
    }

    fun setScheme(scheme: String): URIBuilder {
        this.scheme = scheme
        return this
    }

    /**
     * Returns null, after logging, when the scheme or host is missing or when the joined string
     * fails URI parsing.
     */
    fun tryBuild(): URI? {
        val scheme = this.scheme
            ?: return run {
                error(NetworkLogger, "Failed building uri, no scheme provided.")
                null
            }
        val host = this.host
            ?: return run {
                error(NetworkLogger, "Failed building uri, no host provided.")
                null
            }
        try {
            // Every piece is form-encoded by URLEncoder, so "a b" becomes "a+b" and a "/" inside a
            // segment becomes "%2F"; in path segments a space becomes "%20" instead.
            var uriStr = "${scheme.urlEncode()}://${host.urlEncode()}"
            this.port?.also { port ->
                uriStr += ":$port"
            }
            if (pathSegments.isNotEmpty()) {
                uriStr += pathSegments.joinToString(separator = "/", prefix = "/") {
                    it.urlEncode().replace("+", "%20")
                }
            }
            if (queryParams.isNotEmpty()) {
                uriStr += queryParams.entries.joinToString(separator = "&", prefix = "?") {
                    "${it.key.urlEncode()}=${it.value.urlEncode()}"
                }
            }
            fragment?.also { fragment ->
                uriStr += "#${fragment.urlEncode()}"
            }
            return URI(uriStr)
        } catch (e: Exception) {
            error(NetworkLogger, "Failed building uri: ${e.localizedMessage}")
            return null
        }
    }

    companion object {
        private fun String.urlEncode(): String =
            URLEncoder.encode(this, StandardCharsets.UTF_8.name())
    }
}
