/*
 * Holds an immutable snapshot of playback status built from a JSON string. Absent fields keep
 * their defaults, and the text fields are capped at 200 characters.
 */
package com.zenlanix.features.playback

import org.json.JSONObject

/**
 * Trạng thái phát hiện tại.
 *
 * [title]/[author] luôn được cắt bớt chiều dài khi parse.
 */
data class PlaybackState(
    val hasVideo: Boolean = false,
    val playing: Boolean = false,
    val title: String = "",
    val author: String = ""
) {
    companion object {
        /**
         * This equals the default state. Its hasVideo is false, so rendering it makes the service
         * stop.
         */
        val NONE = PlaybackState()
        private const val MAX_TEXT = 200

        /** Trả về null nếu payload bị biến dạng. */
        fun parse(json: String): PlaybackState? = try {
            // optBoolean and optString turn missing keys into false and an empty string, and a
            // 250-character title keeps its first 200 characters. JSON that cannot be parsed
            // throws and ends up as null.
            val o = JSONObject(json)
            PlaybackState(
                hasVideo = o.optBoolean("hasVideo"),
                playing = o.optBoolean("playing"),
                title = o.optString("title").take(MAX_TEXT),
                author = o.optString("author").take(MAX_TEXT)
            )
        } catch (_: Exception) {
            null
        }
    }
}
