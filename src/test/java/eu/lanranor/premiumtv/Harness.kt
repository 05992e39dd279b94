package eu.lanranor.premiumtv

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import eu.lanranor.premiumtv.stubs.CloudStub
import eu.lanranor.premiumtv.stubs.XtreamStub
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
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

/** Waits for the condition while the main looper runs, its clock 100 ms further at each look. */
fun ComposeContentTestRule.waitFor(timeout: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

fun ComposeContentTestRule.waitForText(text: String) =
    waitFor { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.waitForToast(text: String) =
    waitFor { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith(text) == true }

/** OK on that control, as the remote does, wherever it stands in its scrolling panel. */
fun SemanticsNodeInteraction.pressOk() = performSemanticsAction(SemanticsActions.OnClick)
