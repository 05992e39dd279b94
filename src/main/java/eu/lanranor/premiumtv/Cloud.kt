package eu.lanranor.premiumtv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/* URL d'activation — QR code rendu localement (zxing). */
const val PORTAL = "https://portal.example"

/**
 * Renders the text as a square black-on-white QR bitmap of size by size pixels, with a one-module
 * quiet zone.
 */
fun qrCode(text: String, size: Int = 320): ImageBitmap {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    val px = IntArray(size * size)
    for (y in 0 until size) for (x in 0 until size)
        // The matrix is indexed column first, while the pixel array is row-major.
        px[y * size + x] = if (m[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    bmp.setPixels(px, 0, size, 0, 0, size, size)
    return bmp.asImageBitmap()
}

/**
 * Client du service PREMIUM TV : licence de l'appareil, ses playlists, rapports de plantage et
 * mises à jour. JSON en POST, identifié par la MAC et la clé. L'adresse est PORTAL, sauf si la
 * propriété système « premiumtv.cloud » en donne une autre.
 */
class Cloud(val device: DeviceId) {
    private val base = (System.getProperty("premiumtv.cloud") ?: PORTAL).trimEnd('/')

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Page du portail pour cet appareil (QR codes « activate », « playlists »). */
    fun portalLink(path: String): String = "$base/$path?mac=${enc(device.mac)}&key=${enc(device.key)}"

    fun sync(): SyncResult = parse(post("sync", JSONObject()))

    fun reportCrash(text: String) {
        post("crash", JSONObject().put("report", text))
    }

    fun addPlaylist(name: String, server: String, user: String, pass: String): SyncResult =
        parse(post("playlists/add", JSONObject().put("name", name).put("server", server).put("user", user).put("pass", pass)))

    fun deletePlaylist(id: String): SyncResult = parse(post("playlists/delete", JSONObject().put("id", id)))

    private fun post(path: String, body: JSONObject): String {
        body.put("mac", device.mac).put("key", device.key).put("version", APP_VERSION_CODE)
        // 4 s + 4 s at most, so the start-up sync keeps within its 8 s.
        val c = (URL("$base/api/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 4000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            if (code !in 200..299) throw IOException("Le serveur a répondu avec le code $code")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /** Réponse d'une synchro ; raw est gardé tel quel comme cache (Store.syncCache). */
    class SyncResult(
        val raw: String,
        val status: String,
        val trialUntil: Long,
        val price: String,
        val firstName: String,
        val playlists: List<Playlist>,
        val updateCode: Int,
        val updateName: String,
        val updateUrl: String,
    ) {
        val hasUpdate: Boolean get() = updateCode > APP_VERSION_CODE
    }

    companion object {
        /** Throws on a body that is not a sync answer (JSONException). */
        fun parse(raw: String): SyncResult {
            val o = JSONObject(raw)
            val lists = o.optJSONArray("playlists") ?: JSONArray()
            val update = o.optJSONObject("update")
            return SyncResult(
                raw = raw,
                status = o.getString("status"),
                trialUntil = o.optLong("trial_until"),
                price = o.optString("price"),
                firstName = o.optString("first_name"),
                playlists = (0 until lists.length()).map { i ->
                    val p = lists.getJSONObject(i)
                    Playlist(p.getString("id"), p.optString("name"), p.optString("server"), p.optString("user"), p.optString("pass"))
                },
                updateCode = update?.optInt("code") ?: 0,
                updateName = update?.optString("name").orEmpty(),
                updateUrl = update?.optString("url").orEmpty(),
            )
        }
    }
}
