/*
 * Derives a stable device identity. A MAC and key already saved in preferences are reused.
 * Otherwise ANDROID_ID, or a random UUID, is hashed with SHA-256. Bytes 0 to 5 of the hash form
 * the MAC, bytes 8 to 11 form the six-digit key, and both are saved for later calls.
 */
package eu.lanranor.premiumtv

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Identifiant déterministe de l'appareil — ANDROID_ID hashé → MAC localement
 * administrée + clé 6 chiffres, stables, sans permission. Mémoïsé.
 */
class DeviceId(val mac: String, val key: String) {
    companion object {
        fun of(context: Context): DeviceId {
            val p = context.getSharedPreferences(Store.PREFS, Context.MODE_PRIVATE)
            val m = p.getString("device_mac", null)
            val k = p.getString("device_key", null)
            // Both values must be present. If either is missing, both are recomputed and
            // overwritten.
            if (m != null && k != null) return DeviceId(m, k)
            val aid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }  // "9774d56d682e549c" = valeur commune AOSP
                ?: UUID.randomUUID().toString()  // ANDROID_ID absent/nul → id stable aléatoire (persisté ci-dessous)
            val digest = MessageDigest.getInstance("SHA-256").digest("premiumtv:$aid".toByteArray())
            val macBytes = digest.copyOfRange(0, 6)
            // For example, a first byte of 0xA7 becomes 0xA7 and 0xFC = 0xA4, then or 0x02 = 0xA6.
            macBytes[0] = ((macBytes[0].toInt() and 0xFC) or 0x02).toByte()   // localement administrée, unicast
            val mac = macBytes.joinToString(":") { "%02X".format(Locale.US, it.toInt() and 0xFF) }
            var v = 0L
            // Reads the four bytes big-endian as an unsigned 32-bit value. The 0xFF mask stops
            // sign extension.
            for (b in digest.copyOfRange(8, 12)) v = (v shl 8) or (b.toLong() and 0xFF)
            // The modulo keeps at most six digits, and the padding turns 4321 into "004321".
            val key = (v % 1_000_000L).toString().padStart(6, '0')
            p.edit().putString("device_mac", mac).putString("device_key", key).apply()
            return DeviceId(mac, key)
        }
    }
}
