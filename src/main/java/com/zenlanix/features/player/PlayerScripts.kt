package com.zenlanix.features.player

import android.content.Context
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * The YouTube-binding page script (assets/player/player.js) and its delivery.
 *
 * XtPlayer is the web-message channel this class listens on. It is limited to
 * the m.youtube.com origin and main-frame messages, and consumes nothing but
 * the minimize request parsed by [MinimizeRequest.parse]. Without
 * WEB_MESSAGE_LISTENER support the channel is never registered.
 */
class PlayerScripts(context: Context) {

    /**
     * The asset is read once, at construction; a missing file throws from the constructor.
     */
    private val script: String = context.assets
        .open(SCRIPT_PATH)
        .bufferedReader()
        .use { it.readText() }

    /**
     * Attach the player script to [webView]: register the XtPlayer listener
     * when [onMinimize] is given, then install the page script via
     * DOCUMENT_START_SCRIPT when the WebView supports it, otherwise hand it
     * back for the caller to inject itself.
     *
     * @param onMinimize invoked when the page asks to shrink to the window.
     * @return the script when it still needs injecting, else null.
     */
    fun attach(webView: WebView, onMinimize: ((MinimizeRequest) -> Unit)?): String? {
        // Without a callback or listener support, minimize messages are never received.
        if (onMinimize != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, CHANNEL, ORIGINS) { _, message, _, isMainFrame, _ ->
                if (isMainFrame) {
                    message.data?.let { data -> MinimizeRequest.parse(data)?.let(onMinimize) }
                }
            }
        }
        // When supported, the script runs at document start on every matching page load, so
        // nothing is returned.
        return if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, script, ORIGINS)
            null
        } else {
            script
        }
    }

    companion object {
        private const val SCRIPT_PATH = "player/player.js"
        private const val CHANNEL = "XtPlayer"
        private val ORIGINS = setOf("https://m.youtube.com")
    }
}
