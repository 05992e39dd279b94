package eu.lanranor.premiumtv

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: resume window, licence state, playlist selection, device id, guide, navigation. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun resumeKeepsOnlyPositionsPastTheFirst30sAndBeforeTheLast2Minutes() {
        val store = Store(context)
        store.savePosition("p", "movie:1", 29_999, 600_000)
        store.savePosition("p", "movie:2", 30_000, 600_000)
        store.savePosition("p", "movie:3", 480_001, 600_000)
        store.savePosition("p", "movie:4", 480_000, 600_000)
        store.savePosition("p", "movie:5", 5_000_000, 0)
        assertEquals(setOf("movie:2", "movie:4", "movie:5"), store.resumeKeys("p"))
        store.savePosition("p", "movie:2", 10_000, 600_000)
        assertEquals(0L, store.position("p", "movie:2"))
        store.clearResume("p")
        assertEquals(emptySet<String>() to 0L, store.resumeKeys("p") to store.position("p", "movie:4"))
    }

    @Test fun aTrialIsUsableUntilItsDateAndABadCacheGivesNoLicence() {
        val store = Store(context)
        val cloud = Cloud(DeviceId.of(context))
        val now = System.currentTimeMillis() / 1000
        store.syncCache = """{"status":"trial","trial_until":${now + 3600},"playlists":[]}"""
        assertTrue(Repo(store, cloud).usable)
        store.syncCache = """{"status":"trial","trial_until":${now - 1}}"""
        assertFalse(Repo(store, cloud).usable)
        store.syncCache = """{"status":"blocked","trial_until":${now + 3600}}"""
        assertFalse(Repo(store, cloud).usable)
        store.syncCache = "<html>proxy</html>"
        assertNull(Repo(store, cloud).license)
    }

    @Test fun selectingAPlaylistEmptiesTheCachedListsAndLosingItOnTheServerMovesTheSelection() {
        Harness(seeds = listOf("Maison", "Bureau")).use { h ->
            h.sync()
            runBlocking { h.repo.liveStreams(); h.repo.liveStreams() }
            assertEquals(1, h.xtream.requests.count { "get_live_streams" in it })
            val (maison, bureau) = h.repo.playlists
            h.repo.select(bureau)
            runBlocking { h.repo.liveStreams() }
            assertEquals(2, h.xtream.requests.count { "get_live_streams" in it })
            runBlocking { h.repo.removePlaylist(bureau) }
            assertEquals(maison, h.repo.playlist)
            runBlocking { h.repo.liveStreams() }
            assertEquals(3, h.xtream.requests.count { "get_live_streams" in it })
        }
    }

    @Test fun theDeviceIdIsALocallyAdministeredMacAndASixDigitKeyStableAndDerivedFromAndroidId() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "1234abcd")
        val first = DeviceId.of(context)
        assertTrue(first.mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")) && first.key.matches(Regex("\\d{6}")))
        assertEquals(2, first.mac.take(2).toInt(16) and 3)
        context.getSharedPreferences(Store.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(first.mac to first.key, DeviceId.of(context).let { it.mac to it.key })
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        context.getSharedPreferences(Store.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        val fallback = DeviceId.of(context)
        assertNotEquals(first.mac, fallback.mac)
        assertEquals(fallback.mac, DeviceId.of(context).mac)
    }

    @Test fun theGuideTakesTheProgrammeRunningNowAndAtMostThreeAfterIt() {
        val now = System.currentTimeMillis() / 1000
        val ended = EpgEntry("ended", now - 3600, now)
        val running = EpgEntry("running", now, now + 60)
        val later = (1..4).map { EpgEntry("next $it", now + 60 * it, now + 60 * it + 60) }
        assertEquals(running to later.take(3), currentAndNext(listOf(ended, running) + later))
        assertEquals(null to emptyList<EpgEntry>(), currentAndNext(listOf(ended)))
    }

    @Test fun backPopsScreensButClosesTheAppAtTheRoot() {
        var closed = 0
        val nav = Nav(mutableListOf(Screen.Home)) { closed++ }
        nav.go(Screen.Settings)
        nav.go(Screen.Account)
        nav.replace(Screen.Playlists)
        nav.back()
        assertEquals(Screen.Settings to 0, nav.current to closed)
        nav.go(Screen.Account)
        nav.home()
        assertEquals(Screen.Home to 1, nav.current to nav.depth)
        nav.back()
        assertEquals(1 to 1, closed to nav.depth)
    }

    @Test fun namesAreDecodedAndDurationsFormatted() {
        assertEquals("Tom & Jerry \"<Live>\" l'été", "  Tom &amp; Jerry &quot;&lt;Live&gt;&quot; l&#39;été ".cleanName())
        assertEquals("?" to "?", null.cleanName() to "   ".cleanName())
        assertEquals(listOf("1:02:05", "01:05", "00:00"), listOf(3_725_000L, 65_999L, -5_000L).map(::formatDuration))
    }
}
