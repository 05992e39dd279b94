package eu.lanranor.premiumtv

import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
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
import org.robolectric.shadows.ShadowToast

/** Live TV and the live player, against the Xtream stub. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private var h: Harness? = null

    @After fun stop() = h?.close() ?: Unit

    @Test fun liveListsCategoriesAndChannelsPlaysThePreviewWithItsGuideThenGoesFullScreen() {
        val h = Harness(start = Screen.Live()).also { this.h = it }
        h.sync()
        rule.setContent { LiveScreen(h.repo, h.player, h.nav, LiveState()) }
        rule.waitForText("Info 24")
        rule.onNode(hasText("Toutes les chaînes") and hasText("3")).assertExists()
        rule.onNode(hasText("Information") and hasText("2")).assertExists()
        rule.onNode(hasText("Sport & Loisirs") and hasText("1")).assertExists()
        rule.onNode(hasText("★ Favoris") and hasText("0")).assertExists()
        rule.onNodeWithText("Info 24").pressOk()
        rule.waitFor { "/live/demo/demo/101.ts" in h.xtream.requests }
        rule.waitForText("Le Journal")
        rule.onNodeWithText("Le Débat").assertExists()
        rule.onNodeWithText("Info 24", substring = false).pressOk()
        val full = h.nav.current as Screen.PlayLive
        assertEquals(0 to 3, full.index to full.channels.size)
    }

    @Test fun liveSearchFiltersAllChannels() {
        val h = Harness(start = Screen.Live()).also { this.h = it }
        h.sync()
        rule.setContent { LiveScreen(h.repo, h.player, h.nav, LiveState()) }
        rule.waitForText("Info 24")
        rule.onNodeWithContentDescription("Rechercher").pressOk()
        rule.onNodeWithText("Nom de la chaîne…").performTextReplacement("stade")
        rule.waitForText("RECHERCHE · 1 CHAÎNES")
        rule.onNodeWithText("Stade Direct").assertExists()
    }

    @Test fun thePlayerStopsOutsideLiveFullScreenAndVod() {
        val h = Harness().also { this.h = it }
        h.sync()
        h.player.play(h.repo.url(Item("101", "Info 24", Kind.LIVE)))
        rule.setContent { App(h.repo, h.player, h.updater) {} }
        rule.waitFor { h.player.currentUrl == null }
    }

    @Test fun livePlayerZapsWithWrapAroundMarksFavouritesAndBackHidesThenLeaves() {
        val h = Harness(start = Screen.Live()).also { this.h = it }
        h.sync()
        val channels = runBlocking { h.repo.liveStreams() }
        rule.setContent { LivePlayerScreen(h.repo, h.player, h.nav, channels, 2) }
        rule.waitFor { "/live/demo/demo/103.ts" in h.xtream.requests }
        rule.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        rule.waitFor { "/live/demo/demo/101.ts" in h.xtream.requests }
        rule.onNodeWithText("Info 24").assertExists()
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        rule.waitForToast("Ajoutée aux favoris")
        assertTrue("live:101" in h.repo.favorites)
        rule.waitFor(15_000) { rule.onAllNodes(hasText("EN DIRECT")).fetchSemanticsNodes().isEmpty() }
        rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForText("EN DIRECT")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor { rule.onAllNodes(hasText("EN DIRECT")).fetchSemanticsNodes().isEmpty() }
        assertTrue(h.nav.current is Screen.Live)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.Home, h.nav.current)
    }
}
