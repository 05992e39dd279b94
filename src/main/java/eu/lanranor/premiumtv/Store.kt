package eu.lanranor.premiumtv

import android.content.Context

class Store(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Trace locale du dernier plantage non capturé (écrite par PremiumApp) ; null l'efface.
    var pendingCrash: String?
        get() = prefs.getString(CRASH_KEY, null)
        set(value) { prefs.edit().apply { if (value == null) remove(CRASH_KEY) else putString(CRASH_KEY, value) }.apply() }


    var currentId: String?
        get() = prefs.getString("current", null)
        set(value) { prefs.edit().putString("current", value).apply() }

    var syncCache: String?
        get() = prefs.getString("sync_cache", null)
        set(value) { prefs.edit().putString("sync_cache", value).apply() }

    // Favoris par playlist.
    fun favorites(playlistId: String): Set<String> = prefs.getStringSet("fav_$playlistId", emptySet()).orEmpty().toSet()

    fun setFavorites(playlistId: String, keys: Set<String>) {
        prefs.edit().putStringSet("fav_$playlistId", keys).apply()
    }

    // Effacement des données d'une playlist : progressions de lecture et favoris.
    fun forget(playlistId: String) {
        clearResume(playlistId)
        prefs.edit().remove("fav_$playlistId").apply()
    }

    // Reprise de lecture : position en ms par contenu.
    fun resumeKeys(playlistId: String): Set<String> = prefs.getStringSet("resume_$playlistId", emptySet()).orEmpty().toSet()

    /**
     * This returns 0 when no position is stored.
     */
    fun position(playlistId: String, key: String): Long = prefs.getLong("pos_${playlistId}_$key", 0L)

    fun savePosition(playlistId: String, key: String, positionMs: Long, durationMs: Long) {
        val keys = resumeKeys(playlistId).toMutableSet()
        val editor = prefs.edit()
        // On ignore le tout début et la fin (déjà vu) ; sinon on mémorise la position.
        if (positionMs < 30_000 || (durationMs > 0 && positionMs > durationMs - 120_000)) {
            keys.remove(key)
            editor.remove("pos_${playlistId}_$key")
        } else {
            keys.add(key)
            editor.putLong("pos_${playlistId}_$key", positionMs)
        }
        // The resume_ set indexes the pos_ keys so clearResume can find them. The index and the
        // position are written in a single edit.
        editor.putStringSet("resume_$playlistId", keys).apply()
    }

    fun clearResume(playlistId: String) {
        val editor = prefs.edit()
        // All indexed positions and the index itself are removed together in one edit.
        resumeKeys(playlistId).forEach { editor.remove("pos_${playlistId}_$it") }
        editor.remove("resume_$playlistId").apply()
    }

    // Réglage écran : marge en % (0 = aucune marge).
    var screenMargin: Int
        get() = prefs.getInt("screen_margin", 0)
        set(value) { prefs.edit().putInt("screen_margin", value).apply() }

    // Thème de couleur choisi.
    var themeId: String
        get() = prefs.getString("theme", "or_royal") ?: "or_royal"
        set(value) { prefs.edit().putString("theme", value).apply() }

    // Préférence de lecture HLS (désactivée par défaut).
    var useHls: Boolean
        get() = prefs.getBoolean("hls", false)
        set(value) { prefs.edit().putBoolean("hls", value).apply() }

    companion object {
        /**
         * PremiumApp writes the crash report to this same file and key.
         */
        const val PREFS = "premiumtv"
        const val CRASH_KEY = "pending_crash"
    }
}
