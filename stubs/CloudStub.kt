/*
 * STAND-IN for the PREMIUM TV cloud service, which can't be had here: the tests and the start
 * command run it in-process on a free loopback port, and point the app's Cloud at it with the
 * system property "premiumtv.cloud".
 *
 * It is a licence server that ALWAYS REFUSES: every answer says "expired", with a trial that ended
 * when the device was first seen. Nothing (option, file or request) changes that.
 *
 * Otherwise it does the real work of the service, per device (MAC + key): playlists added and
 * deleted through the app, kept in memory and returned by every sync (optionally seeded for every
 * device, as the web portal would); crash reports kept and printed; an update offered only when it
 * is started with an APK file, a version code and a name, the file being served at the update URL.
 */
package eu.lanranor.premiumtv.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class CloudStub(
    private val seed: List<SeedPlaylist> = emptyList(),
    private val update: Update? = null,
    private val firstName: String = "",
) : LoopbackServer() {
    class SeedPlaylist(val name: String, val server: String, val user: String, val pass: String)
    class Update(val apk: File, val code: Int, val name: String)

    private class Device(val firstSeen: Long, val playlists: MutableList<JSONObject>)

    private val devices = ConcurrentHashMap<String, Device>()
    private var nextId = 1

    /** Every request seen, as "METHOD /path". */
    val requests = CopyOnWriteArrayList<String>()
    /** Crash reports received, in order. */
    val crashes = CopyOnWriteArrayList<String>()

    init {
        start()
    }

    /** The playlists the cloud keeps for one device. */
    fun playlistsOf(mac: String, key: String): List<String> =
        devices["$mac/$key"]?.playlists?.map { it.getString("name") }.orEmpty()

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests.add("${ex.requestMethod} $path")
        if (path == "/update.apk" && update != null) return send(ex, 200, "application/vnd.android.package-archive", update.apk.readBytes())
        if (ex.requestMethod != "POST" || !path.startsWith("/api/")) return send(ex, 404, "text/plain", "not found".toByteArray())
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val mac = body.optString("mac")
        val key = body.optString("key")
        if (mac.isBlank() || key.isBlank()) return send(ex, 400, "text/plain", "mac and key required".toByteArray())
        val device = synchronized(devices) {
            devices.getOrPut("$mac/$key") {
                Device(System.currentTimeMillis() / 1000, seed.mapTo(mutableListOf()) { playlist(it.name, it.server, it.user, it.pass) })
            }
        }
        when (path.removePrefix("/api/")) {
            "sync" -> Unit
            "crash" -> {
                val report = body.getString("report")
                crashes.add(report)
                println("[cloud stub] crash report from $mac:\n$report")
                return send(ex, 204, "text/plain", ByteArray(0))
            }
            "playlists/add" -> synchronized(device) {
                device.playlists.add(playlist(body.getString("name"), body.getString("server"), body.getString("user"), body.getString("pass")))
            }
            "playlists/delete" -> synchronized(device) {
                val id = body.getString("id")
                if (!device.playlists.removeIf { it.getString("id") == id }) return send(ex, 404, "text/plain", "no playlist $id".toByteArray())
            }
            else -> return send(ex, 404, "text/plain", "not found".toByteArray())
        }
        send(ex, 200, "application/json", syncAnswer(device).toString().toByteArray())
    }

    private fun playlist(name: String, server: String, user: String, pass: String) = synchronized(this) {
        JSONObject().put("id", "p${nextId++}").put("name", name).put("server", server).put("user", user).put("pass", pass)
    }

    private fun syncAnswer(device: Device): JSONObject {
        val answer = JSONObject()
            .put("status", "expired")
            .put("trial_until", device.firstSeen)
            .put("price", "29,99 €")
            .put("first_name", firstName)
            .put("playlists", synchronized(device) { JSONArray(device.playlists) })
        if (update != null) {
            answer.put("update", JSONObject().put("code", update.code).put("name", update.name).put("url", "$url/update.apk"))
        }
        return answer
    }
}
