package com.zenlanix.features.layout

import android.content.Context
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/**
 * Chèn CSS bố cục máy tính bảng ([CSS_PATH]) vào trang `m.youtube.com`.
 */
class TabletLayout(context: Context) {

    /**
     * The CSS asset is read once at construction. A missing asset throws from the constructor.
     */
    private val script = buildScript(context.assets.open(CSS_PATH).bufferedReader().use { it.readText() })

    /**
     * Trả về `null` khi script đã được đăng ký chạy ở đầu tài liệu; nếu WebView không hỗ trợ
     * DOCUMENT_START_SCRIPT thì trả về script để người gọi tự chạy.
     */
    fun attach(webView: WebView): String? =
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Once registered, the script runs at document start on every navigation to an allowed
            // origin. The __xtLayout flag stops a repeated run from inserting the CSS twice.
            WebViewCompat.addDocumentStartJavaScript(webView, script, ALLOWED_ORIGINS)
            null
        } else script

    /**
     * JSONObject.quote turns the CSS into a valid JS string literal. add() runs at once and again
     * on DOMContentLoaded, because head may not exist yet at document start. The 'xt-layout' id
     * prevents a second style element.
     */
    private fun buildScript(css: String): String =
        """
            (function () {
              if (window.__xtLayout) return;
              window.__xtLayout = true;
              var css = ${JSONObject.quote(css)};
              function add() {
                var root = document.head || document.documentElement;
                if (!root || document.getElementById('xt-layout')) return;
                var st = document.createElement('style');
                st.id = 'xt-layout';
                st.textContent = css;
                root.appendChild(st);
              }
              add();
              document.addEventListener('DOMContentLoaded', add);
            })();
        """.trimIndent()

    private companion object {
        const val CSS_PATH = "layout/tablet.css"
        // Chỉ chèn CSS vào origin YouTube.
        val ALLOWED_ORIGINS = setOf("https://m.youtube.com")
    }
}
