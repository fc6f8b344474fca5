package com.zenlanix.features.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Mở link không thuộc nội bộ (theo [LinkPolicy]) bằng ứng dụng bên ngoài thay vì ngay trong
 * WebView. Điều hướng không thuộc khung chính không bị can thiệp.
 */
class YouTubeWebViewClient(
    private val context: Context,
    /** Bộ lọc tài nguyên tùy chọn. */
    private val requestFilter: (Uri) -> WebResourceResponse? = { null },
    /** Script tùy chọn chạy khi trang bắt đầu tải. */
    private val pageStartScript: String? = null,
    /** Được gọi khi URL của trang thay đổi, kể cả khi đổi URL trong trang. */
    private val onUrlChanged: (String) -> Unit = {},
) : WebViewClient() {

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        // Also fires for same-document URL changes such as history.pushState, which do not trigger
        // onPageStarted.
        url?.let(onUrlChanged)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        requestFilter(request.url)

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        pageStartScript?.let { view.evaluateJavascript(it, null) }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations are never overridden, so iframes keep loading inside their own
        // frame.
        if (!request.isForMainFrame) return false
        val uri = request.url
        // Chặn URI intent://, không mở gì cả.
        if (uri.scheme == "intent") return true
        // Link nội bộ tải trong WebView; /redirect được gỡ bọc rồi mở bên ngoài.
        if (LinkPolicy.isInternal(uri) && uri.path != "/redirect") return false
        // Reached for external hosts and for internal /redirect links. Returning true cancels the
        // WebView load.
        openExternal(LinkPolicy.unwrapRedirect(uri))
        return true
    }

    private fun openExternal(uri: Uri) {
        // NEW_TASK is needed because context may be any Context, not only an Activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Không có ứng dụng nào mở được link — bỏ qua.
        }
    }
}
