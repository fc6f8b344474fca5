/*
 * Makes one conditional GET for bundle.json under the base URL and turns every outcome into a
 * Result instead of throwing. The stored ETag goes out as If-None-Match, and a 304 gives
 * NotModified. A 200 body is size-checked and parsed as a REMOTE bundle, and any other status
 * becomes Failed.
 */
package com.zenlanix.features.rules

import java.net.HttpURLConnection
import java.net.URL

/** Tải gói luật về, hỗ trợ If-None-Match để server trả 304 khi không đổi. */
class RulesFetcher(
    private val baseUrl: String,
    private val timeoutMs: Int,
) {
    sealed interface Result {
        data class Updated(val set: RuleSet, val etag: String?) : Result
        data object NotModified : Result
        data class Failed(val reason: String) : Result
    }

    fun fetch(etag: String?): Result = try {
        val url = URL("${baseUrl.trimEnd('/')}/bundle.json")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                useCaches = false
                if (!etag.isNullOrBlank()) setRequestProperty("If-None-Match", etag)
            }
            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_NOT_MODIFIED -> Result.NotModified
                HttpURLConnection.HTTP_OK -> parse(conn)
                else -> Result.Failed("HTTP $code")
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Connection, timeout and I/O errors all end up here, and the reason keeps only the
        // exception's class name.
        Result.Failed(e.javaClass.simpleName)
    }

    private fun parse(conn: HttpURLConnection): Result {
        // contentLengthLong is -1 when the header is absent, so this check catches only declared
        // sizes; the text-length check after reading covers the rest.
        if (conn.contentLengthLong > MAX_BYTES) return Result.Failed("quá lớn")
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        if (body.length > MAX_BYTES) return Result.Failed("quá lớn")
        val set = RuleSet.fromBundle(body, RuleSet.Source.REMOTE)
            ?: return Result.Failed("gói luật hỏng")
        return Result.Updated(set, conn.getHeaderField("ETag"))
    }

    private companion object {
        const val MAX_BYTES = 524_288L
    }
}
