/*
 * Decides whether a newer build exists by comparing the installed version code with the
 * versionCode in a remote JSON manifest. check downloads the manifest on the IO dispatcher and
 * calls installed for the local number, returning an Update only when the remote one is larger.
 */
package systems.melnonia.mobile.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-app updater: checks a hosted version manifest for a build newer than
 * the installed one.
 */
object UpdateChecker {

    /**
     * Used unless the system property melnonia.update.url is set.
     */
    const val MANIFEST_URL =
        "https://updates.example/software/configure/manifest.json"

    data class Update(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val notes: String,
        val critical: Boolean,
    )

    data class Installed(val versionCode: Long, val versionName: String)

    fun installed(context: Context): Installed {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // API 28 and up expose the full long code; older releases only have the int field.
            @Suppress("DEPRECATION")
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else pi.versionCode.toLong()
            Installed(code, pi.versionName ?: "?")
        } catch (e: PackageManager.NameNotFoundException) {
            // With code 0, any positive remote versionCode counts as newer.
            Installed(0, "?")
        }
    }

    /**
     * Null = up to date or could not check. Any failure yields null, so
     * "no check" looks no different from "no update".
     */
    suspend fun check(context: Context): Update? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(System.getProperty("melnonia.update.url", MANIFEST_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("Cache-Control", "no-cache")
            // An error status makes inputStream throw, which ends in the catch below; the finally
            // block still disconnects.
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val json = JSONObject(body)
            val remoteCode = json.optLong("versionCode", 0L)
            // Installed 41 and remote 42 gives an Update; remote 41, or a manifest without
            // versionCode (read as 0), gives null.
            if (remoteCode > installed(context).versionCode) {
                Update(
                    versionCode = remoteCode,
                    versionName = json.optString("versionName", remoteCode.toString()),
                    url = json.optString("url", ""),
                    notes = json.optString("notes", ""),
                    critical = json.optBoolean("critical", false),
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }

}
