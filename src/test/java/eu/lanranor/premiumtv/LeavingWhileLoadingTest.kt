package eu.lanranor.premiumtv

import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Live TV, films and series: Back while a screen's lists load from a slow Xtream server cancels
 * the load, and the next visit with the same state loads them. This rule's own effect dispatcher
 * leaves the loads on the IO threads, as in the app, so that Back comes in while they run.
 */
@RunWith(RobolectricTestRunner::class)
class LeavingWhileLoadingTest {
    @get:Rule val rule = createComposeRule()
    private val h = Harness()

    @After fun stop() = h.close()

    private fun leaveWhileLoadingThenComeBack(screen: Screen, request: String, shown: String) {
        h.xtream.delayMs = 1_000
        h.nav.go(screen)
        rule.waitFor { h.xtream.requests.any { request in it } }
        val seen = System.currentTimeMillis()
        h.nav.back()
        // The slow answer comes, and the cancelled load ends.
        rule.waitFor { System.currentTimeMillis() - seen > 1_500 }
        h.xtream.delayMs = 0
        h.nav.go(screen)
        rule.waitForText(shown)
        h.nav.back()
    }

    private fun start() {
        h.sync()
        rule.setContent {
            when (val s = h.nav.current) {
                is Screen.Live -> LiveScreen(h.repo, h.player, h.nav, s.state)
                is Screen.Vod -> VodScreen(h.repo, h.nav, s.kind, s.state)
                is Screen.SeriesDetail -> SeriesScreen(h.repo, h.nav, s.series, s.state)
                else -> {}
            }
        }
    }

    @Test fun liveTv() {
        start()
        leaveWhileLoadingThenComeBack(Screen.Live(), "get_live_categories", "Info 24")
    }

    @Test fun filmsAndASeries() {
        start()
        val series = runBlocking { h.repo.series() }.first { it.name == "Les Enquêtes" }
        leaveWhileLoadingThenComeBack(Screen.Vod(Kind.MOVIE), "get_vod_categories", "Le Grand Voyage")
        leaveWhileLoadingThenComeBack(Screen.SeriesDetail(series), "get_series_info", "Saison 1")
    }
}
