// Stands in for the vendor's web site: serves stubs/web/ (update.json, firmware.json, the Intel HEX image)
// on 127.0.0.1, filling in {port} and {sha256:file}, and points the app's manifest URLs at it.
package systems.melnonia.mobile.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

object WebStandIn {
    private var server: HttpServer? = null
    /** Every path requested, in order. */
    val hits = CopyOnWriteArrayList<String>()
    val base: String get() = "http://127.0.0.1:${server!!.address.port}/"

    /** Starts the server once and sets melnonia.update.url / melnonia.firmware.url; returns the base URL. */
    fun start(dir: File = File("stubs/web")): String {
        server = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path.trimStart('/').also { hits += it }
                val file = File(dir, path)
                val body = when {
                    !file.isFile -> null
                    file.extension == "json" -> file.readText()
                        .replace("{port}", "${address.port}")
                        .replace(Regex("""\{sha256:([^}]+)\}""")) { sha256(File(dir, it.groupValues[1]).readBytes()) }
                        .toByteArray()
                    else -> file.readBytes()
                }
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
        }
        System.setProperty("melnonia.update.url", base + "update.json")
        System.setProperty("melnonia.firmware.url", base + "firmware.json")
        return base
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
