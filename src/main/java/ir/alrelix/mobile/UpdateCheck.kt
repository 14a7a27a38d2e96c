package ir.alrelix.mobile

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

// Whether there is a newer beta for this phone. Reads the release manifest
// from the download site and points the caller at the download.
object UpdateCheck {
    /** Path of the release manifest on the download site. */
    const val MANIFEST_PATH = "/downloads/android/beta/latest.json"
    /**
     * Six hours, 21,600,000 ms.
     */
    private const val CHECK_EVERY_MS = 6L * 60 * 60 * 1000
    private const val PREFS = "zand_updates"
    private const val TAG = "ZandUpdate"

    // Only a beta APK path with a version and an 8-hex-digit build id is
    // accepted, so the manifest cannot point anywhere else on the site.
    private val APK_PATH = Regex("^beta/\\d+(?:\\.\\d+){1,3}-[0-9a-f]{8}/Zand\\.apk$")

    /**
     * One daemon thread, so refreshes never overlap and `done` runs off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor { task ->
        Thread(task, "zand-update-check").apply { isDaemon = true }
    }

    data class Release(
        val version: String,
        val path: String,
        val size: Long?,
        val notes: List<String>,
    )

    /**
     * Only the leading dotted digits count: "1.4.2-beta" gives [1, 4, 2] and "beta" gives an empty
     * list. A part too large for Int is dropped.
     */
    fun numbers(version: String): List<Int> = Regex("^\\d+(?:\\.\\d+)*").find(version.trim())
        ?.value
        ?.split('.')
        ?.mapNotNull(String::toIntOrNull)
        ?: emptyList()

    fun isNewer(remote: String, local: String): Boolean {
        val left = numbers(remote)
        val right = numbers(local)
        // An unreadable version on either side never reports an update.
        if (left.isEmpty() || right.isEmpty()) return false
        // Missing parts count as zero, so "1.2" equals "1.2.0".
        for (index in 0 until maxOf(left.size, right.size)) {
            val newer = left.getOrElse(index) { 0 }
            val older = right.getOrElse(index) { 0 }
            if (newer != older) return newer > older
        }
        return false
    }

    fun parse(json: String): Release? {
        val item = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val path = item.optString("path")
        if (!APK_PATH.matches(path)) return null
        // Keeps only digits and dots, at most 12 characters, so "v1.4.0" becomes "1.4.0".
        val version = item.optString("version").replace(Regex("[^\\d.]"), "").take(12)
        if (numbers(version).isEmpty()) return null
        val notes = buildList {
            val array = item.optJSONArray("notes")
            for (index in 0 until (array?.length() ?: 0)) {
                // Each note is trimmed and cut to 160 characters, blank ones are skipped, and only
                // the first five are kept.
                array?.optString(index)?.trim()?.take(160)?.takeIf(String::isNotEmpty)?.let(::add)
            }
        }
        return Release(
            version,
            path,
            item.optLong("size", -1L).takeIf { it > 0 },
            notes.take(5),
        )
    }

    fun apkUrl(release: Release): String = "${BuildConfig.SERVER_ORIGIN}/downloads/android/${release.path}"

    /** A remote release newer than this build and not snoozed. */
    fun pending(context: Context): Release? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val release = prefs.getString("manifest", null)?.let(::parse) ?: return null
        if (!isNewer(release.version, BuildConfig.VERSION_NAME)) return null
        if (prefs.getString("snoozed_version", null) == release.version &&
            System.currentTimeMillis() < prefs.getLong("snoozed_until", 0L)
        ) return null
        return release
    }

    fun snooze(context: Context, release: Release, days: Int = 3) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("snoozed_version", release.version)
            .putLong("snoozed_until", System.currentTimeMillis() + days * 24L * 60 * 60 * 1000)
            .apply()
    }

    /** Re-reads the manifest at most every six hours; always reports back.
        A failed fetch keeps the last good manifest on disk, so an offline
        restart still shows what was already known. */
    fun refresh(context: Context, done: () -> Unit) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A checked_at ahead of the clock also counts as recent.
        if (now - prefs.getLong("checked_at", 0L) < CHECK_EVERY_MS) {
            done()
            return
        }
        io.execute {
            // The time parameter keeps caches from returning an old manifest.
            val fetched = runCatching { fetch("${BuildConfig.SERVER_ORIGIN}$MANIFEST_PATH?t=$now") }
                .onFailure { Log.i(TAG, "update check skipped: ${it.message}") }
                .getOrNull()
            prefs.edit().apply {
                // Stamped even when the fetch fails, so a failure also waits six hours.
                putLong("checked_at", now)
                // A failed fetch or an unrecognisable manifest keeps what is
                // currently known.
                val trusted = fetched?.let(::parse)
                // The raw text is stored and parsed again on every pending call.
                if (trusted != null) putString("manifest", fetched)
            }.apply()
            done()
        }
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "ZandAndroidNative/${BuildConfig.VERSION_NAME}")
            // Any reply other than 200 throws; refresh logs it and keeps the old manifest.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("HTTP ${connection.responseCode}")
            }
            // At most 64 KiB is read, and a longer manifest is cut off.
            return connection.inputStream.use { it.readNBytesCompat(65_536) }.toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        while (out.size() < limit) {
            // Never asks for more than the room left under limit, so the result holds at most
            // limit bytes.
            val read = read(buffer, 0, minOf(buffer.size, limit - out.size()))
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }
}
