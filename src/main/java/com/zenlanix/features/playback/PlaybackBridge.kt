package com.zenlanix.features.playback

import android.content.Context
import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Cầu nối phát giữa WebView và native: chèn [SCRIPT_PATH] vào trang YouTube, nhận trạng thái phát
 * qua kênh [CHANNEL] để cập nhật [PlaybackHub] và chuyển lệnh phát từ [PlaybackHub] vào trang.
 */
class PlaybackBridge(
    private val context: Context,
    private val webView: WebView,
    /** Nguồn phát của WebView này trong [PlaybackHub], mặc định [PlaybackHub.MAIN]. */
    source: String = PlaybackHub.MAIN,
    private val beforePlay: () -> Unit = {},
) {
    // Mutable so the bridge can follow a PlaybackHub.remap. The listener reads source when each
    // message arrives, so updates go to the current source.
    private var source: String = source

    fun setSource(value: String) { source = value }

    /**
     * Cài script phát, đăng ký kênh nhận trạng thái và bộ xử lý lệnh cho nguồn này.
     *
     * Trả về script để người gọi tự chạy khi WebView không hỗ trợ DOCUMENT_START_SCRIPT,
     * nếu không trả về null.
     */
    fun attach(): String? {
        val js = context.assets.open(SCRIPT_PATH).bufferedReader().use { it.readText() }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Chỉ nhận trạng thái từ khung chính.
            WebViewCompat.addWebMessageListener(webView, CHANNEL, ORIGINS) { _, message, _, isMainFrame, _ ->
                if (!isMainFrame) return@addWebMessageListener
                // Null or unparsable messages are dropped.
                message.data?.let { PlaybackState.parse(it)?.let { s -> PlaybackHub.update(source, s) } }
            }
        } else {
            // Without the listener the hub never receives this page's state, so isPlaying stays
            // false.
            Log.w(TAG, "WebView không hỗ trợ WEB_MESSAGE_LISTENER: thông báo phát/dừng sẽ không cập nhật")
        }
        // Lệnh từ PlaybackHub cho nguồn này chạy qua [runCommand].
        PlaybackHub.setCommandHandler(source, ::runCommand)
        return if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, js, ORIGINS)
            null   // script đã được đăng ký chạy ở đầu tài liệu
        } else {
            js    // người gọi tự chạy script
        }
    }

    /** Báo cho script trong trang biết trạng thái PiP. */
    fun setPip(on: Boolean) {
        // on is a Boolean and inlines as the literal true or false. The guard makes this a no-op
        // until the page defines __xtSetPip.
        webView.evaluateJavascript("window.__xtSetPip&&__xtSetPip($on)", null)
    }

    val isPlaying: Boolean get() = PlaybackHub.isPlaying(source)

    // Runs directly in this WebView and bypasses the hub, even when this is not the active source.
    fun send(action: String) = runCommand(action)

    private fun runCommand(action: String) {
        // Chỉ chạy lệnh trong danh sách cho phép.
        if (action !in ALLOWED_COMMANDS) return
        // Gọi beforePlay trước mọi lệnh trừ pause.
        if (action != "pause") beforePlay()
        // action is inlined into a quoted JS string. The allow-list above keeps it to fixed
        // quote-free words.
        webView.evaluateJavascript("window.__xtCmd&&__xtCmd('${action}')", null)
    }

    private companion object {
        // Chỉ origin YouTube nhận script và kênh.
        val ORIGINS = setOf("https://m.youtube.com")
        const val SCRIPT_PATH = "playback/bridge.js"
        const val CHANNEL = "XtNative"
        const val TAG = "ZenlaNix"
        /**
         * New commands must be added here and must contain no quotes, since they are inlined into
         * script.
         */
        val ALLOWED_COMMANDS = setOf("play", "pause", "toggle")
    }
}
