package com.zenlanix.features.adblock

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class Adblock(rulesJson: String, scriptTemplate: String) {

    private val rules = AdblockRules.parse(rulesJson)
    private val blocker = RequestBlocker(rules)

    // Tiêm raw JSON vào template để dùng chung nguồn với rules đã parse.
    private val script = scriptTemplate.replace("/*__XT_CONFIG__*/null", rules.rawJson)

    val version: Int get() = rules.version
    val blockedCount: Int get() = blocker.blockedCount

    /**
     * Đăng ký script chạy khi tài liệu bắt đầu tải.
     * Trả về null nếu đã đăng ký được; trả về chuỗi script nếu WebView không hỗ trợ
     * DOCUMENT_START_SCRIPT.
     */
    fun attach(webView: WebView): String? {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, script, ALLOWED_ORIGINS)
            return null
        }
        Log.w(TAG, "WebView không hỗ trợ DOCUMENT_START_SCRIPT, dùng dự phòng")
        return script
    }

    fun intercept(uri: Uri): WebResourceResponse? = blocker.intercept(uri)

    private companion object {
        const val TAG = ""
        val ALLOWED_ORIGINS = setOf(
            "https://m.youtube.com",
            "https://www.youtube.com",
            "https://youtube.com"
        )
    }
}
