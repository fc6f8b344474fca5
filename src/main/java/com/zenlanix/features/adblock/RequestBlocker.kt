/*
 * Checks a URI against the host-suffix rules, then the URL-substring rules; a match is counted and
 * answered with an empty 204 response, while null lets the request proceed.
 */
package com.zenlanix.features.adblock

import android.net.Uri
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream

class RequestBlocker(private val rules: AdblockRules) {

    @Volatile
    var blockedCount: Int = 0
        private set

    fun shouldBlock(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        // The required leading dot means suffix "ads.com" matches "ads.com" and "x.ads.com" but
        // not "badads.com".
        if (rules.blockHostSuffixes.any { host == it || host.endsWith(".$it") }) return true
        val full = uri.toString().lowercase()
        return rules.blockUrlContains.any { full.contains(it) }
    }

    fun intercept(uri: Uri): WebResourceResponse? {
        if (!shouldBlock(uri)) return null
        synchronized(this) { blockedCount++ }
        return WebResourceResponse(
            "text/plain", "utf-8", 204, "No Content",
            mapOf("Access-Control-Allow-Origin" to "*"),
            ByteArrayInputStream(ByteArray(0))
        )
    }
}
