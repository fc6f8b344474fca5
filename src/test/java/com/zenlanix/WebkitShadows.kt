package com.zenlanix

import android.app.PictureInPictureParams
import android.net.Uri
import android.os.IBinder
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Test stand-in for the WebView provider: it reports WEB_MESSAGE_LISTENER (and nothing else) as
 * supported and keeps the registered listeners, so that a test can post the page's messages.
 */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        private val listeners = mutableMapOf<Pair<WebView, String>, WebViewCompat.WebMessageListener>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            listeners[webView to jsObjectName] = listener
        }

        /** The page of [webView] posts [json] on [channel] from its main frame. */
        fun post(webView: WebView, channel: String, json: String) =
            listeners.getValue(webView to channel).onPostMessage(
                webView, WebMessageCompat(json), Uri.parse("https://m.youtube.com"), true,
                object : JavaScriptReplyProxy() {
                    override fun postMessage(message: String) {}
                    override fun postMessage(arrayBuffer: ByteArray) {}
                },
            )
    }
}

/** Keeps the picture-in-picture params that the activity hands to the system. */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
class ShadowPipActivityClient {
    @Implementation
    fun setPictureInPictureParams(token: IBinder?, params: PictureInPictureParams) {
        lastParams = params
    }

    companion object {
        var lastParams: PictureInPictureParams? = null
    }
}

/** Keeps every script that a WebView runs, not only the last. */
@Implements(WebView::class)
class ShadowScriptWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
