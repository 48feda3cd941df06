package systems.melnonia.mobile.firmware

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The firmware catalog, fetched from the website.
 * Files are cached under app-private storage.
 */
class FirmwareCatalog(private val context: Context) {

    data class Entry(
        val typeCode: String,
        val version: String,
        val url: String,        // full download URL
        val fileName: String,
        val sha256: String,     // hex, lowercase; empty = unverified
        val notes: String
    ) { val versionNumber: Double get() = version.trim().toDoubleOrNull() ?: 0.0 }

    private val dir: File
        get() = File(context.filesDir, "firmware").apply { mkdirs() }
    private val manifestFile: File
        get() = File(dir, "manifest.json")

    /** The entry for [typeCode], or null if the list does not publish it. Refreshes the cached
     *  manifest from the website when reachable; throws [IllegalStateException] when neither
     *  the website nor the cache gives a list. */
    suspend fun entryFor(typeCode: String): Entry? = withContext(Dispatchers.IO) {
        // Falls back to the cached manifest when the download fails or is not JSON.
        val bytes = runCatching { fetch(System.getProperty("melnonia.firmware.url", MANIFEST_URL)) }.getOrNull()
            ?.takeIf { runCatching { JSONObject(it.toString(Charsets.UTF_8)) }.isSuccess }
            ?.also { runCatching { manifestFile.writeBytes(it) } }
            ?: runCatching { manifestFile.readBytes() }.getOrNull()
            ?: throw IllegalStateException("The firmware list is unavailable.")
        runCatching { parse(bytes.toString(Charsets.UTF_8), typeCode) }.getOrNull()
    }

    private fun parse(text: String, typeCode: String): Entry? {
        val root = JSONObject(text)
        val base = root.optString("base", System.getProperty("melnonia.firmware.url", MANIFEST_URL).substringBeforeLast('/') + "/")
        val devices = root.optJSONObject("devices") ?: return null
        val key = devices.keys().asSequence().firstOrNull { it.equals(typeCode, true) } ?: return null
        val d = devices.getJSONObject(key)
        val file = d.optString("file", "")
        if (file.isBlank()) return null
        val url = if (file.startsWith("http", true)) file else base.trimEnd('/') + "/" + file
        return Entry(
            typeCode = key.uppercase(Locale.ROOT), version = d.optString("version", ""),
            url = url, fileName = file.substringAfterLast('/'),
            sha256 = d.optString("sha256", "").trim().lowercase(),
            notes = d.optString("notes", "")
        )
    }

    /** Downloads (or loads the cached) firmware for [entry]. Returns the Intel HEX text. */
    suspend fun load(entry: Entry): String = withContext(Dispatchers.IO) {
        val dest = File(dir, "${entry.typeCode}_${entry.version.replace('.', '_')}_${entry.fileName}")
        if (dest.exists() && verify(dest.readBytes(), entry.sha256)) {
            return@withContext dest.readText()
        }
        val bytes = try {
            fetch(entry.url)
        } catch (e: Exception) {
            throw IllegalStateException(
                "Could not download ${entry.fileName}: ${e.message ?: "no connection"}. " +
                    "Connect the phone to the internet and try again.")
        }
        if (!verify(bytes, entry.sha256))
            throw IllegalStateException("${entry.fileName} failed its checksum. The file on the website may be damaged.")
        val text = bytes.toString(Charsets.ISO_8859_1)
        if (!text.trimStart().startsWith(":"))
            throw IllegalStateException("${entry.fileName} is not an Intel HEX file.")
        dest.writeBytes(bytes)
        text
    }

    /** true when [bytes] match the expected [sha256] (or no hash is set). */
    private fun verify(bytes: ByteArray, sha256: String): Boolean {
        if (sha256.isBlank()) return true
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        return hex == sha256
    }

    private fun fetch(url: String): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 20000
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }
        } finally { conn.disconnect() }
    }

    companion object {
        const val MANIFEST_URL = "https://vendor.example/software/firmware/manifest.json"
    }
}
