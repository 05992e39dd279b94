package eu.lanranor.premiumtv

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import eu.lanranor.premiumtv.stubs.CloudStub
import eu.lanranor.premiumtv.stubs.XtreamStub
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowToast

/**
 * The app's own objects joined as MainActivity joins them (Store, DeviceId, Cloud, Repo,
 * PlayerHolder, Updater), against the stubs: the cloud seeded with playlists on the Xtream stub.
 */
class Harness(
    seeds: List<String> = listOf("Maison"),
    password: String = "demo",
    update: CloudStub.Update? = null,
    firstName: String = "",
    start: Screen = Screen.Home,
) : AutoCloseable {
    val xtream = XtreamStub()
    val cloud = CloudStub(seeds.map { CloudStub.SeedPlaylist(it, xtream.url, "demo", password) }, update, firstName)
        .also { System.setProperty("premiumtv.cloud", it.url) }
    val context: Context = ApplicationProvider.getApplicationContext()
    val store = Store(context)
    val device = DeviceId.of(context)
    val repo = Repo(store, Cloud(device))
    val player = PlayerHolder(context)
    val updater = Updater(context)
    val stack = mutableStateListOf(Screen.Home, start)
    var finished = false
    val nav = Nav(stack) { finished = true }

    fun sync(): String? = runBlocking { repo.sync() }

    override fun close() {
        player.release()
        xtream.close()
        cloud.close()
    }
}

fun ComposeContentTestRule.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.waitForToast(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith(text) == true }
