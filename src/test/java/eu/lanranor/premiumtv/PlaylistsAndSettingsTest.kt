package eu.lanranor.premiumtv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Playlists, adding a playlist, settings. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaylistsAndSettingsTest {
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private var h: Harness? = null

    @After fun stop() = h?.close() ?: Unit

    @Test fun playlistsAreSelectedDeletedAndRefreshedThroughTheCloud() {
        val h = Harness(seeds = listOf("Maison", "Bureau"), start = Screen.Playlists).also { this.h = it }
        h.sync()
        val maison = h.repo.playlist!!
        h.store.setFavorites(maison.id, setOf("live:101"))
        rule.setContent { PlaylistsScreen(h.repo, h.nav) }
        rule.onNodeWithText("Bureau").pressOk()
        assertEquals("Bureau", h.repo.playlist?.name)
        assertEquals(Screen.Home, h.nav.current)
        rule.onAllNodesWithContentDescription("Supprimer")[0].pressOk()
        rule.waitForToast("Playlist supprimée")
        assertEquals(listOf("Bureau"), h.cloud.playlistsOf(h.device.mac, h.device.key))
        assertEquals(emptySet<String>(), h.store.favorites(maison.id))
        rule.onNodeWithText("Actualiser").pressOk()
        rule.waitForToast("Liste à jour")
    }

    @Test fun aListStillLoadingForThePreviousPlaylistIsNotKeptForTheSelectedOne() {
        val h = Harness(seeds = listOf("Maison", "Bureau")).also { this.h = it }
        h.sync()
        h.xtream.delayMs = 1_000
        val old = thread { runBlocking { h.repo.liveStreams() } }
        while (h.xtream.requests.none { "get_live_streams" in it }) Thread.sleep(10)
        h.repo.select(h.repo.playlists[1])
        old.join()
        h.xtream.delayMs = 0
        runBlocking { h.repo.liveStreams() }
        assertEquals(2, h.xtream.requests.count { "get_live_streams" in it })
    }

    @Test fun aPlaylistAddedWithTheRemoteIsKeptByTheCloudAndSelected() {
        val h = Harness(seeds = emptyList(), start = Screen.AddPlaylist).also { this.h = it }
        h.sync()
        rule.setContent { AddPlaylistScreen(h.repo, h.nav) }
        rule.onNodeWithText("Nom (ex : Maison)").performTextReplacement("Salon")
        rule.onNodeWithText("Enregistrer").pressOk()
        rule.onNodeWithText("Indique l'adresse du serveur.").assertExists()
        rule.onNodeWithText("Serveur (ex : http://exemple.com:8080) ou lien M3U").performTextReplacement(h.xtream.url)
        rule.onNodeWithText("Utilisateur").performTextReplacement("demo")
        rule.onNodeWithText("Mot de passe").performTextReplacement("demo")
        rule.onNodeWithText("Enregistrer").pressOk()
        rule.waitFor { h.nav.current == Screen.Home }
        assertEquals(listOf("Salon"), h.cloud.playlistsOf(h.device.mac, h.device.key))
        assertEquals("Salon", h.repo.playlist?.name)
    }

    @Test fun settingsApplyAndKeepFormatThemeMarginAndClearData() {
        val h = Harness(start = Screen.Settings).also { this.h = it }
        h.sync()
        val channel = Item("101", "Info 24", Kind.LIVE)
        h.repo.toggleFavorite(channel)
        h.repo.savePosition(Item("201", "Le Grand Voyage", Kind.MOVIE, ext = "mp4"), 60_000, 600_000)
        rule.setContent { SettingsScreen(h.repo, h.updater, h.nav) }
        rule.onNodeWithText("HLS (.m3u8)").pressOk()
        assertTrue(h.store.useHls && h.repo.url(channel).endsWith("/101.m3u8"))
        rule.onNodeWithText("Nuit Saphir").pressOk()
        assertEquals("saphir" to "saphir", Gold.theme.id to h.store.themeId)
        rule.onNodeWithText("5 %").pressOk()
        assertEquals(5 to 5, ScreenMargin.percent to h.store.screenMargin)
        rule.onNodeWithText("Rechercher une mise à jour").pressOk()
        rule.waitForToast("Tu as déjà la dernière version")
        rule.onNodeWithText("Effacer les favoris").pressOk()
        rule.onNodeWithText("Effacer « Reprendre »").pressOk()
        assertEquals(emptySet<String>(), h.repo.favorites + h.repo.resumeKeys())
        rule.onNodeWithText("MAC ${h.device.mac} · clé ${h.device.key}").assertExists()
    }
}
