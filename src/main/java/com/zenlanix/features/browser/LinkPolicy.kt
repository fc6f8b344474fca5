package com.zenlanix.features.browser

import android.net.Uri

import com.zenlanix.shared.config.AppConfig

/** Chính sách link trong WebView: xác định link nào được mở bên trong. */
object LinkPolicy {

    fun isInternal(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        val scheme = uri.scheme
        if (scheme != "https" && scheme != "http") return false
        // Chỉ http/https; cho phép host nội bộ, trang kiểm tra và trang đăng nhập Google.
        return host in AppConfig.INTERNAL_HOSTS || isGoogleCheckPage(host, uri.path) || isGoogleSignIn(host)
    }

    internal fun isGoogleSignIn(host: String): Boolean {
        return host == "accounts.google.com" || SIGN_IN_COUNTRY_HOST.matches(host) || host in AppConfig.SIGN_IN_EXTRA_HOSTS
    }

    /** accounts.google.<country>, also as .co.<country> or .com.<country>. */
    private val SIGN_IN_COUNTRY_HOST = Regex("accounts\\.google\\.(com?\\.)?[a-z]{2}")

    private fun isGoogleCheckPage(host: String, path: String?): Boolean =
        host == "" && path != null && path.startsWith("/sorry")

    /** Tách đích thật ra khỏi link /redirect. Trả nguyên uri nếu không phải redirect. */
    fun unwrapRedirect(uri: Uri): Uri {
        if (uri.path != "/redirect") return uri
        return uri.getQueryParameter("")?.let(Uri::parse) ?: uri
    }
}
