/*
 * Reads the APK's rule assets and keeps the downloaded bundle and its ETag under filesDir/rules.
 * saveCache writes the bundle first and then the ETag, each through a temporary file and a rename.
 * readEtag returns the ETag only while the bundle is also present.
 */
package com.zenlanix.features.rules

import android.content.Context
import java.io.File

/**
 * Kho luật trên máy. Nguồn cài-sẵn nằm trong assets; nguồn tải-về ghi vào cache
 * dưới dạng 1 file gói đơn nguyên tử.
 */
class RulesStore(private val context: Context) {

    private val cacheDir = File(context.filesDir, "rules")
    private val bundleFile = File(cacheDir, BUNDLE_FILE)
    private val etagFile = File(cacheDir, "$BUNDLE_FILE.etag")

    /** Gói cài sẵn trong APK. Sai là lỗi lúc đóng gói → ném lỗi. */
    fun readBundled(): RuleSet =
        RuleSet.validate(asset(RULES_FILE), asset(SCRIPT_FILE), RuleSet.Source.BUNDLED)
            ?: error("Luật đóng gói sẵn bị hỏng: kiểm tra assets/adblock/")

    fun readCache(): RuleSet? =
        if (bundleFile.exists()) RuleSet.fromBundle(bundleFile.readText(), RuleSet.Source.CACHE) else null

    /**
     * With no bundle on disk no ETag is sent, so the server cannot answer 304 while nothing is
     * cached.
     */
    fun readEtag(): String? = etagFile.takeIf { it.exists() && bundleFile.exists() }?.readText()?.trim()

    /** Lưu gói tải về: ghi tạm .tmp rồi đổi tên cho thao tác gần như nguyên tử. */
    fun saveCache(set: RuleSet, etag: String?) {
        cacheDir.mkdirs()
        writeAtomic(bundleFile, RuleSet.toBundle(set))
        // A blank ETag deletes the old one, so the next fetch is unconditional and not matched
        // against an earlier download.
        if (!etag.isNullOrBlank()) writeAtomic(etagFile, etag) else etagFile.delete()
        // Xóa các file luật rời nếu còn trong thư mục cache.
        File(cacheDir, RULES_FILE).delete()
        File(cacheDir, SCRIPT_FILE).delete()
    }

    private fun writeAtomic(target: File, text: String) {
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(text)
        // If the rename onto an existing file fails, the target is deleted and the rename retried,
        // which leaves a short window with no file.
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        }
    }

    private fun asset(name: String): String =
        context.assets.open("adblock/$name").bufferedReader().use { it.readText() }

    companion object {
        const val RULES_FILE = "rules.json"
        const val SCRIPT_FILE = "inject.js"
        const val BUNDLE_FILE = "bundle.json"
    }
}
