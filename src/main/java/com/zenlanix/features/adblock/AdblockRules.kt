/*
 * Parses a JSON rules document into a rule set holding the version, two lowercase string lists and
 * the JSON re-serialized as text; a missing key gives version 0 or an empty list.
 */
package com.zenlanix.features.adblock

import org.json.JSONArray
import org.json.JSONObject

data class AdblockRules(
    val version: Int,
    val blockHostSuffixes: List<String>,
    val blockUrlContains: List<String>,
    val rawJson: String
) {
    companion object {
        fun parse(json: String): AdblockRules {
            val obj = JSONObject(json)
            return AdblockRules(
                version = obj.optInt("version", 0),
                blockHostSuffixes = obj.optJSONArray("blockHostSuffixes").toStrings(),
                blockUrlContains = obj.optJSONArray("blockUrlContains").toStrings(),
                rawJson = obj.toString()
            )
        }

        private fun JSONArray?.toStrings(): List<String> {
            if (this == null) return emptyList()
            // Lowercased so that matching against the lowercased host and URL is case-insensitive.
            return List(length()) { i -> getString(i).lowercase() }
        }
    }
}
