/*
 * Chooses which rule set the app runs now and refreshes the local copy for later. loadLocal reads
 * only local storage and compares the cache with the APK copy. refreshInBackground downloads on
 * its own thread and writes to the store, leaving the set already returned unchanged.
 */
package com.zenlanix.features.rules

import android.content.Context
import android.util.Log

/**
 * Các nguồn luật:
 *
 *   1) bản cài sẵn trong APK   → [RulesStore.readBundled]   (luôn có, nguồn cuối)
 *   2) bản tải về đã lưu cache → [RulesStore.readCache]
 *
 * Bản tải mới chỉ có hiệu lực từ LẦN MỞ APP SAU.
 */
class RulesRepository(
    context: Context,
    baseUrl: String,
) {
    private val store = RulesStore(context.applicationContext)
    private val fetcher = RulesFetcher(baseUrl, timeoutMs = 10_000)

    /** Đồng bộ: bộ luật mới nhất có sẵn cục bộ. Không bao giờ null. */
    fun loadLocal(): RuleSet {
        // readBundled throws instead of returning null, so best always has a candidate and the !!
        // cannot fail; a broken APK asset shows up as that exception.
        val local = RuleSet.best(store.readCache(), store.readBundled())!!
        Log.i(TAG, "Dùng luật v${local.version} (${local.source})")
        return local
    }

    /** Tải mềm trên luồng nền; lưu cục bộ để LẦN MỞ APP SAU dùng. */
    fun refreshInBackground() {
        Thread({
            when (val r = fetcher.fetch(store.readEtag())) {
                RulesFetcher.Result.NotModified -> Log.i(TAG, "Luật trên máy chủ không đổi (304)")
                is RulesFetcher.Result.Updated -> {
                    store.saveCache(r.set, r.etag)
                    Log.i(TAG, "Đã lưu luật v${r.set.version} từ máy chủ, áp dụng lần mở sau")
                }
                is RulesFetcher.Result.Failed -> Log.w(TAG, "Không tải được luật: ${r.reason}")
            }
        }, "rules-refresh").start()
    }

    private companion object {
        const val TAG = "ZenlaNix"
    }
}
