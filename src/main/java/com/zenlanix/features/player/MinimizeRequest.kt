package com.zenlanix.features.player

import org.json.JSONObject

/**
 * A parsed `XtPlayer` web-message: which video to mini-play, where to resume
 * it and whether it starts muted. [parse] returns null for anything malformed.
 */
data class MinimizeRequest(
    val videoId: String,
    val timeSec: Int,
    val muted: Boolean,
) {
    companion object {
        // Video ids are exactly 11 chars of [A-Za-z0-9_-]; anything else is rejected.
        private val VIDEO_ID = Regex("^[A-Za-z0-9_-]{11}$")

        /**
         * Parse a channel message. Only `{"action":"minimize", ...}` with a
         * well-formed id yields a request; anything else is dropped.
         */
        fun parse(json: String): MinimizeRequest? = try {
            val o = JSONObject(json)
            // getString throws when "v" is missing; the catch turns that into null.
            val id = o.getString("v")
            if (o.optString("action") == "minimize" && VIDEO_ID.matches(id)) {
                // "t" defaults to 0 and is clamped to 0..86400, so 90000 becomes 86400 and -5
                // becomes 0; "muted" defaults to true.
                MinimizeRequest(
                    videoId = id,
                    timeSec = o.optInt("t", 0).coerceIn(0, 86400),
                    muted = o.optBoolean("muted", true),
                )
            } else null
        } catch (_: Exception) {
            // Malformed JSON or a missing field yields null rather than an exception.
            null
        }
    }
}
