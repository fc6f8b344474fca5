package com.zenlanix.features.browser

import android.webkit.CookieManager

import java.util.LinkedHashMap

/**
 * Ghi đè một số khóa trong cookie PREF của YouTube; các khóa khác trong PREF
 * được giữ nguyên.
 */
object YouTubeLocale {

    private val COOKIE_URLS = listOf("https://m.youtube.com", "https://www.youtube.com")

    fun apply(cookies: CookieManager = CookieManager.getInstance()) {
        for (url in COOKIE_URLS) {
            val merged = mergePref(readPref(cookies.getCookie(url)), mapOf("" to "", "" to ""))
            cookies.setCookie(url, "PREF=$merged; Domain=.youtube.com; Path=/; Secure; Max-Age=31536000")
        }
        cookies.flush()
    }

    /** Giá trị PREF hiện hành từ chuỗi cookie thô; rỗng nếu không có. */
    internal fun readPref(cookieHeader: String?): String =
        cookieHeader?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("PREF=") }
            ?.removePrefix("PREF=") ?: ""

    /** Hợp khóa-giá trị PREF cũ với phần ghi đè: khóa đã có bị đè, khóa mới được thêm. */
    internal fun mergePref(pref: String, overrides: Map<String, String>): String {
        val entries = LinkedHashMap<String, String>()
        pref.split('&').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            entries[key] = value
        }
        entries += overrides
        return entries.entries.joinToString("&") { "${it.key}=${it.value}" }
    }
}
