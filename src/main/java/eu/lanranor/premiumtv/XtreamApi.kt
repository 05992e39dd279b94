/*
 * Wraps an Xtream Codes player_api.php server for one playlist: every request carries the
 * playlist's user and password as query parameters. open() sends the GET and rejects non-2xx
 * replies. getText() reads whole bodies for the account, series-info and short-EPG calls.
 * streamArray() walks list responses token by token, keeps only the requested keys as strings and
 * hands each object to a per-endpoint mapper that can drop it. No state is shared between calls
 * beyond base and p, since each call opens and disconnects its own connection.
 */
package eu.lanranor.premiumtv

import android.net.Uri
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * Client Xtream Codes (player_api.php) : compte, catégories, listes de
 * chaînes/films/séries, épisodes, EPG court et URLs de lecture. Les listes
 * sont parsées en streaming.
 */
class XtreamApi(private val p: Playlist) {
    val base: String = p.server.trim().trimEnd('/').let {
        if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it"
    }

    /**
     * Form encoding for query values; a space becomes '+'.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun open(params: String): HttpURLConnection {
        // params is appended right after the password, so it must be empty or start with '&'.
        val url = URL("$base/player_api.php?username=${enc(p.user)}&password=${enc(p.pass)}$params")
        val c = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 90000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT)
        }
        // Reading responseCode sends the request; on failure the connection is closed before
        // throwing, otherwise the caller owns it and must disconnect it.
        val code = c.responseCode
        if (code !in 200..299) {
            c.disconnect()
            throw IOException("Le serveur a répondu avec le code $code")
        }
        return c
    }

    private fun getText(params: String): String {
        val c = open(params)
        try {
            // Loads the entire body into memory; the finally block disconnects even if reading
            // throws.
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /** Parse un tableau JSON objet-par-objet sans charger tout en mémoire. */
    private fun <T> streamArray(
        params: String,
        fields: Set<String>,
        map: (Map<String, String>, Int) -> T?,
    ): List<T> {
        val c = open(params)
        try {
            // A 64 KiB buffer under a UTF-8 reader keeps memory flat on very large catalogues.
            JsonReader(BufferedInputStream(c.inputStream, 65536).let {
                InputStreamReader(it, Charsets.UTF_8)
            }).use { r ->
                r.isLenient = true
                // A top-level object or scalar, such as an error reply, yields an empty list; the
                // use block and finally still close everything.
                if (r.peek() != JsonToken.BEGIN_ARRAY) return emptyList()
                val out = ArrayList<T>()
                // index counts only object elements, including those the mapper later drops, so it
                // is the position among objects, not among kept items.
                var index = 0
                r.beginArray()
                while (r.hasNext()) {
                    if (r.peek() == JsonToken.BEGIN_OBJECT) {
                        val obj = HashMap<String, String>(16)
                        r.beginObject()
                        while (r.hasNext()) {
                            val name = r.nextName()
                            // Unwanted keys are skipped whole, nested values included; a repeated
                            // wanted key keeps its last value.
                            if (name in fields) obj[name] = readScalar(r) else r.skipValue()
                        }
                        r.endObject()
                        // A null from the mapper discards the object.
                        map(obj, index)?.let { out.add(it) }
                        index++
                    } else {
                        r.skipValue()
                    }
                }
                r.endArray()
                return out
            }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Numbers keep their textual form, booleans become "true"/"false", and null or nested values
     * become "", so a key present with null reaches the mapper as "" rather than absent.
     */
    private fun readScalar(r: JsonReader): String = when (r.peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> r.nextString()
        JsonToken.BOOLEAN -> r.nextBoolean().toString()
        JsonToken.NULL -> {
            r.nextNull(); ""
        }
        else -> {
            r.skipValue(); ""
        }
    }

    /** Authentification + infos compte. */
    fun account(): AccountInfo {
        // Empty params asks the bare endpoint, which returns the account and server info.
        val body = getText("").trim()
        // An HTML page or array reply fails here, before JSON parsing.
        if (!body.startsWith("{")) throw IOException("Réponse invalide : vérifie l'adresse du serveur")
        val user = JSONObject(body).optJSONObject("user_info")
            ?: throw IOException("Réponse invalide : vérifie l'adresse du serveur")
        // Only an explicit "0" is a refusal; a missing auth key reads as "" and passes.
        if (user.optString("auth") == "0") throw IOException("Identifiant ou mot de passe refusé")
        // exp_date becomes null when missing or non-numeric.
        return AccountInfo(
            status = user.optString("status"),
            expires = user.optString("exp_date").toLongOrNull(),
            maxConnections = user.optString("max_connections"),
            activeConnections = user.optString("active_cons"),
        )
    }

    /**
     * action is inserted unencoded; an object without category_id still yields a category with an
     * empty id.
     */
    fun categories(action: String): List<Category> =
        streamArray("&action=$action", setOf("category_id", "category_name")) { f, _ ->
            Category(f["category_id"] ?: "", f["category_name"].cleanName())
        }

    fun liveStreams(): List<Item> =
        streamArray(
            "&action=get_live_streams",
            setOf("stream_id", "name", "stream_icon", "category_id", "num"),
        ) { f, i ->
            val id = f["stream_id"] ?: return@streamArray null
            Item(
                id = id,
                name = f["name"].cleanName(),
                kind = Kind.LIVE,
                image = f["stream_icon"].orEmpty(),
                categoryId = f["category_id"].orEmpty(),
                num = f["num"]?.toIntOrNull() ?: (i + 1),
            )
        }

    /**
     * Objects without stream_id are dropped; added defaults to 0, which places such films last
     * after the newest-first sort.
     */
    fun movies(): List<Item> =
        streamArray(
            "&action=get_vod_streams",
            setOf("stream_id", "name", "stream_icon", "category_id", "rating", "year", "container_extension", "added"),
        ) { f, _ ->
            val id = f["stream_id"] ?: return@streamArray null
            Item(
                id = id,
                name = f["name"].cleanName(),
                kind = Kind.MOVIE,
                image = f["stream_icon"].orEmpty(),
                categoryId = f["category_id"].orEmpty(),
                rating = f["rating"].orEmpty().cleanRating(),
                year = f["year"].orEmpty().takeIf { it.length == 4 } ?: "",
                ext = f["container_extension"].orEmpty().ifBlank { "mp4" },
                added = f["added"]?.toLongOrNull() ?: 0L,
            )
        }.sortedByDescending { it.added }

    fun series(): List<Item> =
        streamArray(
            "&action=get_series",
            setOf("series_id", "name", "cover", "category_id", "rating", "releaseDate", "last_modified"),
        ) { f, _ ->
            val id = f["series_id"] ?: return@streamArray null
            // year takes the first four characters of releaseDate when they are all digits, so
            // "2019-05-01" gives "2019".
            Item(
                id = id,
                name = f["name"].cleanName(),
                kind = Kind.SERIES,
                image = f["cover"].orEmpty(),
                categoryId = f["category_id"].orEmpty(),
                rating = f["rating"].orEmpty().cleanRating(),
                year = f["releaseDate"].orEmpty().take(4).takeIf { it.length == 4 && it.all(Char::isDigit) } ?: "",
                added = f["last_modified"]?.toLongOrNull() ?: 0L,
            )
        }.sortedByDescending { it.added }

    /** Saisons et épisodes d'une série. */
    fun seasons(seriesId: String): List<Season> {
        val body = getText("&action=get_series_info&series_id=${enc(seriesId)}").trim()
        if (!body.startsWith("{")) return emptyList()
        val episodes = JSONObject(body).optJSONObject("episodes") ?: return emptyList()
        val out = ArrayList<Season>()
        // Season keys sort numerically; non-numeric keys count as 0 and land first, keeping their
        // relative order.
        for (key in episodes.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: 0 }) {
            val arr = episodes.optJSONArray(key) ?: continue
            val eps = ArrayList<Item>()
            for (j in 0 until arr.length()) {
                val e = arr.optJSONObject(j) ?: continue
                // Without episode_num the episode is numbered by its position plus one.
                val num = e.optString("episode_num", (j + 1).toString())
                // A title of "?" is treated as no title.
                val title = e.optString("title").cleanName().let { if (it == "?") "" else it }
                val id = e.optString("id")
                // Yields names such as "Épisode 3 · Pilot", or "Épisode 3" with no title.
                val name = "Épisode $num" + if (title.isNotBlank()) " · $title" else ""
                eps.add(
                    Item(
                        id = id,
                        name = name,
                        kind = Kind.EPISODE,
                        image = e.optJSONObject("info")?.optString("movie_image").orEmpty(),
                        categoryId = key,
                        ext = e.optString("container_extension", "mp4"),
                    ),
                )
            }
            // A season whose array holds no objects is still added, with no episodes.
            out.add(Season(key, eps))
        }
        return out
    }

    /** Les prochains programmes d'une chaîne (EPG court). */
    fun shortEpg(streamId: String): List<EpgEntry> {
        // The server is asked for at most five upcoming entries.
        val body = getText("&action=get_short_epg&stream_id=${enc(streamId)}&limit=5").trim()
        if (!body.startsWith("{")) return emptyList()
        val listings = JSONObject(body).optJSONArray("epg_listings") ?: return emptyList()
        val out = ArrayList<EpgEntry>()
        for (i in 0 until listings.length()) {
            val ev = listings.optJSONObject(i) ?: continue
            val title = try {
                // Titles arrive Base64-encoded; if decoding rejects the text, the raw string is
                // used.
                String(Base64.decode(ev.optString("title"), Base64.DEFAULT), Charsets.UTF_8)
            } catch (_: IllegalArgumentException) {
                ev.optString("title")
            }
            // Missing or non-numeric timestamps become 0.
            out.add(
                EpgEntry(
                    title = title,
                    start = ev.optString("start_timestamp").toLongOrNull() ?: 0L,
                    end = ev.optString("stop_timestamp").toLongOrNull() ?: 0L,
                ),
            )
        }
        return out
    }

    /** URL de lecture d'un élément. `hls` choisit le flux HLS pour le direct. */
    fun url(item: Item, hls: Boolean): String = when (item.kind) {
        // Credentials are path-encoded here, unlike the form-encoded query in open(); live uses
        // .m3u8 when hls is set, otherwise .ts.
        Kind.LIVE -> "$base/live/${Uri.encode(p.user)}/${Uri.encode(p.pass)}/${item.id}.${if (hls) "m3u8" else "ts"}"
        Kind.MOVIE -> "$base/movie/${Uri.encode(p.user)}/${Uri.encode(p.pass)}/${item.id}.${item.ext.ifBlank { "mp4" }}"
        Kind.EPISODE -> "$base/series/${Uri.encode(p.user)}/${Uri.encode(p.pass)}/${item.id}.${item.ext.ifBlank { "mp4" }}"
        // A series has no stream of its own; only its episodes do.
        Kind.SERIES -> ""
    }

    private fun String?.cleanRating(): String {
        // Accepts a comma decimal, so "7,5" parses as 7.5; unparsable text gives "".
        val r = this.orEmpty().replace(',', '.').toDoubleOrNull() ?: return ""
        // Zero or negative ratings become empty; Locale.US forces a dot, so 8.46 gives "8.5".
        return if (r <= 0) "" else String.format(Locale.US, "%.1f", r)
    }

}
