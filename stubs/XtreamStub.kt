/*
 * STAND-IN for a user's Xtream Codes IPTV server, which can't be had here: the tests and the start
 * command run it in-process on a free loopback port. Its data (accounts, categories, channels,
 * films, series with seasons, EPG) comes from stubs/xtream-data.json; "{base}" there becomes this
 * server's address.
 * - player_api.php?username=&password=[&action=…]: user_info (auth 0 for wrong credentials) and
 *   the actions XtreamApi sends, EPG titles in Base64 and times computed from now;
 * - /live|movie|series/<user>/<pass>/<id>.<ext>: stubs/sample.ts (a .m3u8 is an HLS playlist over
 *   it), 401 for wrong credentials, 404 for an unknown id;
 * - /images/…: stubs/image.png, for icons and covers.
 * Every request is logged in `requests`; `delayMs` makes each answer wait (a slow server).
 */
package eu.lanranor.premiumtv.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class XtreamStub(dir: File = File("stubs")) : LoopbackServer() {
    private val media = File(dir, "sample.ts").readBytes()
    private val image = File(dir, "image.png").readBytes()

    /** Every request seen, as "/path?query". */
    val requests = CopyOnWriteArrayList<String>()

    @Volatile var delayMs = 0L

    private val data = JSONObject(File(dir, "xtream-data.json").readText().replace("{base}", url))

    init {
        start()
    }

    override fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        requests.add(uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
        Thread.sleep(delayMs)
        val path = uri.path
        when {
            path == "/player_api.php" -> api(ex, query(uri.rawQuery))
            path.startsWith("/images/") -> send(ex, 200, "image/png", image)
            else -> stream(ex, path.trim('/').split('/'))
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun account(user: String?, pass: String?): JSONObject? {
        val accounts = data.getJSONArray("accounts")
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.getString("username") == user && it.getString("password") == pass }
    }

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        val acc = account(q["username"], q["password"])
        val body: Any = when {
            acc == null -> JSONObject().put("user_info", JSONObject().put("auth", 0))
            q["action"] == null -> JSONObject().put("user_info", JSONObject()
                .put("auth", 1).put("username", acc.getString("username")).put("status", acc.getString("status"))
                .put("exp_date", acc.getString("exp_date")).put("max_connections", acc.getString("max_connections"))
                .put("active_cons", "0"))
            q["action"] == "get_series_info" -> JSONObject()
                .put("episodes", data.getJSONObject("series_info").optJSONObject(q["series_id"].orEmpty()) ?: JSONObject())
            q["action"] == "get_short_epg" -> JSONObject().put("epg_listings", epg(q["stream_id"].orEmpty(), q["limit"]?.toIntOrNull() ?: 4))
            else -> {
                val name = q["action"]!!.removePrefix("get_")
                data.optJSONArray(name) ?: JSONObject().put("error", "unknown action ${q["action"]}")
            }
        }
        send(ex, 200, "application/json", body.toString().toByteArray())
    }

    private fun epg(streamId: String, limit: Int): JSONArray {
        val entries = data.getJSONObject("epg").optJSONArray(streamId) ?: JSONArray()
        val now = System.currentTimeMillis() / 1000
        val out = JSONArray()
        for (i in 0 until minOf(limit, entries.length())) {
            val e = entries.getJSONObject(i)
            val start = now + e.getLong("from_minutes") * 60
            out.put(JSONObject()
                .put("title", Base64.getEncoder().encodeToString(e.getString("title").toByteArray()))
                .put("start_timestamp", start.toString())
                .put("stop_timestamp", (start + e.getLong("minutes") * 60).toString()))
        }
        return out
    }

    /** /kind/user/pass/id.ext */
    private fun stream(ex: HttpExchange, parts: List<String>) {
        if (parts.size != 4 || parts[0] !in setOf("live", "movie", "series")) return send(ex, 404, "text/plain", "not found".toByteArray())
        if (account(parts[1], parts[2]) == null) return send(ex, 401, "text/plain", "unauthorized".toByteArray())
        val id = parts[3].substringBefore('.')
        if (!knownIds(parts[0]).contains(id)) return send(ex, 404, "text/plain", "no stream $id".toByteArray())
        if (parts[3].endsWith(".m3u8")) {
            val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                "#EXTINF:4.0,\n/${parts[0]}/${parts[1]}/${parts[2]}/$id.ts\n#EXT-X-ENDLIST\n"
            return send(ex, 200, "application/vnd.apple.mpegurl", playlist.toByteArray())
        }
        send(ex, 200, "video/mp2t", media)
    }

    private fun knownIds(kind: String): Set<String> = when (kind) {
        "live" -> ids(data.getJSONArray("live_streams"), "stream_id")
        "movie" -> ids(data.getJSONArray("vod_streams"), "stream_id")
        else -> data.getJSONObject("series_info").let { info ->
            info.keys().asSequence().flatMap { s ->
                val seasons = info.getJSONObject(s)
                seasons.keys().asSequence().flatMap { ids(seasons.getJSONArray(it), "id") }
            }.toSet()
        }
    }

    private fun ids(arr: JSONArray, field: String) = (0 until arr.length()).map { arr.getJSONObject(it).getString(field) }.toSet()
}
