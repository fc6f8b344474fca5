/*
 * Checks rule JSON plus an injection script and turns them into RuleSet values, converts sets to
 * and from a single bundle JSON, and picks a winner among candidates. fromBundle goes through
 * validate, and toBundle writes the shape that fromBundle reads, so a saved bundle round-trips.
 */
package com.zenlanix.features.rules

import org.json.JSONObject

/**
 * Một bộ luật + mã tiêm.
 *
 * `rulesJson` được giữ NGUYÊN DẠNG CHUỖI thay vì parse thành object.
 */
data class RuleSet(
    val version: Int,
    val rulesJson: String,
    val script: String,
    val source: Source,
) {
    /**
     * Declaration order sets the tie-break in best: CACHE v3 beats BUNDLED v3, while BUNDLED v4
     * beats REMOTE v3.
     */
    enum class Source { REMOTE, CACHE, BUNDLED }

    companion object {
        /** Parse 2 file rời thành bộ luật hợp lệ, hoặc null nếu JSON hỏng, version <= 0 hay script thiếu chỗ cấu hình. */
        fun validate(rulesJson: String, script: String, source: Source): RuleSet? = try {
            val version = JSONObject(rulesJson).getInt("version")
            if (version > 0 && script.contains("/*__XT_CONFIG__*/null")) {
                RuleSet(version, rulesJson, script, source)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }

        /** Parse gói đơn {version, rules, script}. */
        fun fromBundle(json: String, source: Source): RuleSet? = try {
            val o = JSONObject(json)
            // The rules object is re-serialized here, so rulesJson may differ in spacing or key
            // order from the input. The outer version must equal the inner one, and a missing
            // outer version reads as -1, which no valid set can match.
            validate(o.getJSONObject("rules").toString(), o.getString("script"), source)
                ?.takeIf { it.version == o.optInt("version", -1) }
        } catch (_: Exception) {
            null
        }

        /** Đóng gói lại để lưu vào cache (rules được nhúng dạng object). */
        fun toBundle(set: RuleSet): String = JSONObject()
            .put("version", set.version)
            .put("rules", JSONObject(set.rulesJson))
            .put("script", set.script)
            .toString()

        /** Bộ luật mới hơn thắng; cùng version thì ưu tiên REMOTE > CACHE > BUNDLED. */
        fun best(vararg candidates: RuleSet?): RuleSet? = candidates.filterNotNull()
            .maxWithOrNull(compareBy<RuleSet> { it.version }.thenByDescending { it.source.ordinal })
    }
}
