/*
 * Holds the app's license, selected playlist, favorites and HLS preference as Compose state, and
 * keeps them in step with the store and the cloud. sync, addPlaylist and removePlaylist run cloud
 * calls on the IO dispatcher and pass each result through applySync, which saves the raw result
 * and reselects a playlist. Xtream data for the selected playlist is memoised in a shared map that
 * select and reload empty.
 */
package eu.lanranor.premiumtv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Repo(val store: Store, val cloud: Cloud) {

    /**
     * Starts from the last saved sync result; if it fails to parse, license starts as null.
     */
    var license by mutableStateOf(store.syncCache?.let { runCatching { Cloud.parse(it) }.getOrNull() })
        private set
    var syncError by mutableStateOf<String?>(null); private set
    var syncing by mutableStateOf(false); private set

    /**
     * Must be declared after license, because pickCurrent reads playlists from it during
     * construction.
     */
    var playlist by mutableStateOf(pickCurrent()); private set
    var favorites by mutableStateOf(playlist?.let { store.favorites(it.id) } ?: emptySet()); private set
    var useHls by mutableStateOf(store.useHls); private set

    private val cache = ConcurrentHashMap<String, Any>()

    val playlists: List<Playlist> get() = license?.playlists ?: emptyList()
    /**
     * trialUntil is compared in seconds: at 1000 s now, a trialUntil of 2000 is usable, and a
     * missing one counts as 0, so not usable.
     */
    val usable: Boolean get() = when (license?.status) {
        "active" -> true
        "trial" -> (System.currentTimeMillis() / 1000) < (license?.trialUntil ?: 0L)
        else -> false
    }

    /**
     * Prefers the stored id, falls back to the first playlist, and gives null when the list is
     * empty.
     */
    private fun pickCurrent(): Playlist? = playlists.let { list ->
        list.firstOrNull { it.id == store.currentId } ?: list.firstOrNull()
    }

    private fun applySync(r: Cloud.SyncResult) {
        store.syncCache = r.raw
        license = r
        val prev = playlist
        val selected = pickCurrent()
        // Also true for an unequal object with the same id, so changed entries are reloaded, not
        // only a new choice.
        if (selected?.id != prev?.id || selected != prev) {
            playlist = selected
            favorites = selected?.let { store.favorites(it.id) } ?: emptySet()
            reload()
        }
        // Purge les données d'une playlist supprimée côté serveur
        if (r.status == "trial" || r.status == "active") {
            // Only trial or active results purge a vanished playlist; other statuses leave its
            // stored data alone.
            if (prev != null && r.playlists.none { it.id == prev.id }) store.forget(prev.id)
        }
    }

    /**
     * Returns null on success or the error message, which is also kept in syncError.
     */
    suspend fun sync(): String? {
        syncing = true
        try {
            store.pendingCrash?.let { crash ->
                withContext(Dispatchers.IO) { runCatching { cloud.reportCrash(crash) } }
                // Cleared even when the report failed, since runCatching swallows the error, so
                // each crash is sent at most once.
                store.pendingCrash = null
            }
            val r = withContext(Dispatchers.IO) { cloud.sync() }
            applySync(r)
            syncError = null
            return null
        } catch (e: Exception) {
            syncError = e.message ?: "connexion impossible"
            return syncError
        } finally {
            syncing = false
        }
    }

    suspend fun addPlaylist(name: String, server: String, user: String, pass: String) {
        applySync(withContext(Dispatchers.IO) { cloud.addPlaylist(name, server, user, pass) })
        // Sélectionne la dernière playlist renvoyée
        playlists.lastOrNull()?.let { select(it) }
    }

    suspend fun removePlaylist(p: Playlist) {
        // The store entry is forgotten before applySync, which then falls back to another playlist
        // if this one was selected.
        val r = withContext(Dispatchers.IO) { cloud.deletePlaylist(p.id) }
        store.forget(p.id)
        applySync(r)
    }

    // ── Données Xtream (cache mémoire) ──
    private fun api(): XtreamApi = XtreamApi(playlist ?: throw IOException("Aucune playlist"))

    /**
     * Entries belong to the current playlist. select and reload clear them all, and a load that
     * ends after its playlist was replaced is not kept.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T : Any> cached(key: String, load: () -> T): T = withContext(Dispatchers.IO) {
        // Captures the playlist so that a load which ends after select has changed it is returned
        // but not cached. Two concurrent loads of one key may both run.
        val p = playlist
        (cache[key] ?: load().also { if (playlist == p) cache[key] = it }) as T
    }

    suspend fun account(): AccountInfo = cached("account") { api().account() }
    suspend fun liveCategories(): List<Category> = cached("live_cat") { api().categories("get_live_categories") }
    suspend fun liveStreams(): List<Item> = cached("live") { api().liveStreams() }
    suspend fun movieCategories(): List<Category> = cached("vod_cat") { api().categories("get_vod_categories") }
    suspend fun movies(): List<Item> = cached("vod") { api().movies() }
    suspend fun seriesCategories(): List<Category> = cached("series_cat") { api().categories("get_series_categories") }
    suspend fun series(): List<Item> = cached("series") { api().series() }
    suspend fun seasons(seriesId: String): List<Season> = cached("seasons_$seriesId") { api().seasons(seriesId) }
    /**
     * Not cached, and any failure yields an empty guide.
     */
    suspend fun epg(streamId: String): List<EpgEntry> = withContext(Dispatchers.IO) {
        try { api().shortEpg(streamId) } catch (_: Exception) { emptyList() }
    }
    /**
     * Not suspending, and throws IOException when no playlist is selected.
     */
    fun url(item: Item): String = api().url(item, useHls)

    suspend fun test(server: String, user: String, pass: String): AccountInfo = withContext(Dispatchers.IO) {
        // Uses a throwaway playlist, leaving the selection and the cache unchanged.
        XtreamApi(Playlist("test", "test", server, user, pass)).account()
    }

    // ── Sélection / favoris / préférences ──
    fun select(p: Playlist) {
        // The saved id makes pickCurrent keep this choice after later syncs.
        store.currentId = p.id
        playlist = p
        favorites = store.favorites(p.id)
        reload()
    }
    fun reload() { cache.clear() }

    /**
     * Returns true when the key was added, and false when it was removed or no playlist is
     * selected.
     */
    fun toggleFavorite(item: Item): Boolean {
        val p = playlist ?: return false
        // Works on a copy so that assigning a new set is seen as a state change.
        val set = favorites.toMutableSet()
        val added = if (item.key in set) { set.remove(item.key); false } else { set.add(item.key); true }
        favorites = set
        store.setFavorites(p.id, set)
        return added
    }
    /** Vide les favoris de la playlist courante. */
    fun clearFavorites() {
        val p = playlist ?: return
        favorites = emptySet()
        store.setFavorites(p.id, emptySet())
    }
    /**
     * url reads useHls, so links built afterwards use the new setting.
     */
    fun setHls(v: Boolean) { store.useHls = v; useHls = v }

    // ── Reprise VOD ──
    fun resumeKeys(): Set<String> = playlist?.let { store.resumeKeys(it.id) } ?: emptySet()

    /**
     * Gives 0 when no playlist is selected.
     */
    fun position(item: Item): Long = playlist?.let { store.position(it.id, item.key) } ?: 0L
    fun savePosition(item: Item, pos: Long, dur: Long) {
        val p = playlist ?: return
        store.savePosition(p.id, item.key, pos, dur)
    }
    fun clearResume() {
        val p = playlist ?: return
        store.clearResume(p.id)
    }
}
