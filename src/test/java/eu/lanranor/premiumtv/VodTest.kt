/*
 * Renders the Films/Séries grid, a series detail and the VOD player against the Xtream stub after
 * a Harness sync, and checks navigation through the screens pushed on h.nav. Each test builds its
 * own Harness, starting on the screen it needs, and stores it so it can be closed after the test.
 * The player test seeds a saved position and slows the stub. It then checks that a seek made
 * before the clip's length is known is kept and saved on leaving.
 */
package eu.lanranor.premiumtv

import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Films/Séries, series detail, VOD player, against the Xtream stub. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VodTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private var h: Harness? = null

    @After fun stop() = h?.close() ?: Unit

    @Test fun filmsShowCategoriesWithCountsAndPostersAndAFilmOpensThePlayer() {
        val h = Harness(start = Screen.Vod(Kind.MOVIE)).also { this.h = it }
        h.sync()
        rule.setContent { VodScreen(h.repo, h.nav, Kind.MOVIE, VodState(Kind.MOVIE)) }
        rule.waitForText("Le Grand Voyage")
        // Tout counts all three stub films, split 2 and 1 between the two genres; the resume and
        // favourite lists start empty.
        for (row in listOf("Reprendre (0)", "Favoris (0)", "Tout (3)", "Aventure (2)", "Comédie (1)")) rule.onNodeWithText(row).assertExists()
        // Posters are fetched from the stub's /images path.
        rule.waitFor { "/images/voyage.png" in h.xtream.requests }
        rule.onNodeWithText("Comédie (1)").pressOk()
        rule.onNodeWithText("1 films").assertExists()
        rule.onNodeWithText("Rire & Chansons").pressOk()
        val play = h.nav.current as Screen.PlayVod
        // The player screen carries the film's own container, mkv, from the stub data.
        assertEquals("Rire & Chansons" to "mkv", play.title to play.item.ext)
        h.nav.back()
        rule.onNodeWithText("Séries").pressOk()
        assertEquals(Kind.SERIES, (h.nav.current as Screen.Vod).kind)
    }

    @Test fun seriesDetailListsSeasonsInOrderAndAnEpisodeOpensThePlayer() {
        val h = Harness(start = Screen.Vod(Kind.SERIES)).also { this.h = it }
        h.sync()
        val series = runBlocking { h.repo.series() }.first { it.name == "Les Enquêtes" }
        val state = SeriesState()
        rule.setContent { SeriesScreen(h.repo, h.nav, series, state) }
        rule.waitForText("Saison 1")
        // Seasons come back sorted by number.
        assertEquals(listOf("1", "2"), state.seasons.map { it.number })
        rule.onNodeWithText("☆ Ajouter aux favoris").pressOk()
        // Favourites are keyed by kind and id, here series 301.
        assertTrue("series:301" in h.repo.favorites)
        rule.onNodeWithText("Épisode 2").pressOk()
        val play = h.nav.current as Screen.PlayVod
        // The episode title joins series, season, episode number and name, and the item carries
        // the episode's id, 3012, not the series'.
        assertEquals("Les Enquêtes · S1 · Épisode 2 · La Piste" to "3012", play.title to play.item.id)
    }

    @Test fun vodPlayerResumesSeeksAndKeepsThePositionOnLeaving() {
        val h = Harness(start = Screen.Home).also { this.h = it }
        h.sync()
        val film = Item("201", "Le Grand Voyage", Kind.MOVIE, ext = "mp4")
        // 90,000 ms is the 01:30 that the resume toast shows.
        h.repo.savePosition(film, 90_000, 0)
        // The play screen is pushed directly onto the stack rather than navigated to.
        h.stack.add(Screen.PlayVod(film, film.name))
        // A slow server: the player does not yet know the clip's length (a few seconds) when the keys come.
        h.xtream.delayMs = 3_000
        // The player is composed only while it is the current screen, so the nav.back() below
        // removes it.
        rule.setContent { if (h.nav.current is Screen.PlayVod) VodPlayerScreen(h.repo, h.player, h.nav, film, film.name) }
        rule.waitForToast("Reprise à 01:30")
        rule.waitFor { "/movie/demo/demo/201.mp4" in h.xtream.requests }
        rule.onNodeWithText("Le Grand Voyage").assertExists()
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        // Right jumps 30 seconds: 90,000 + 30,000 = 120,000. The jump is kept although the clip is
        // only a few seconds long, because its length is not yet known.
        assertEquals(120_000L, h.player.positionMs())
        h.nav.back()
        rule.waitForIdle()
        // Leaving the player stores the seeked position.
        assertEquals(120_000L, h.repo.position(film))
    }
}
