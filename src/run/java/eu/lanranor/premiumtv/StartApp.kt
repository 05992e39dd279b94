package eu.lanranor.premiumtv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.InputEvent
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import eu.lanranor.premiumtv.stubs.CloudStub
import eu.lanranor.premiumtv.stubs.XtreamStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README): launches the app as the launcher does, in its host (Robolectric),
 * against the stubs: the cloud seeded with one playlist on the Xtream stub. After start-up, and
 * after each remote key of -Dkeys (UP, DOWN, LEFT, RIGHT, OK, BACK, comma-separated), it prints
 * the texts on screen, the last toast and the stub requests, and writes a PNG of the screen.
 * Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val xtream = XtreamStub()
    private val cloud = CloudStub(listOf(CloudStub.SeedPlaylist("Maison", xtream.url, "demo", "demo")))
        .also { System.setProperty("premiumtv.cloud", it.url) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val keys = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
        "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        // A TV is never in touch mode: the remote's keys move the focus.
        rule.runOnUiThread {
            val root = viewRoot()
            root.javaClass.getDeclaredMethod("ensureTouchModeLocally", Boolean::class.java).apply { isAccessible = true }.invoke(root, false)
        }
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitFor { texts().none { it == "Chargement…" } }
        pass(500)
        show("start")
        System.getProperty("keys").orEmpty().split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, name ->
                val code = keys[name] ?: error("unknown key $name (use ${keys.keys})")
                press(code)
                pass(1_000)
                show("${i + 1}-$name")
            }
        xtream.close()
        cloud.close()
    }

    /**
     * Lets [ms] pass on the main looper, where the app's effects run, 100 ms at a time, with real
     * time for the stubs to answer.
     */
    private fun pass(ms: Long) = repeat((ms / 100).toInt()) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** As the remote does: through the window's input pipeline, which leaves touch mode. */
    private fun press(code: Int) = rule.runOnUiThread {
        val root = viewRoot()
        val dispatch = root.javaClass.getMethod("dispatchInputEvent", InputEvent::class.java)
        dispatch.invoke(root, KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatch.invoke(root, KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun viewRoot(): Any = rule.activity.window.decorView.let { it.javaClass.getMethod("getViewRootImpl").invoke(it) }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            if (n.config.getOrNull(SemanticsProperties.Focused) == true) out.add("(focus)")
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out.add("[$it]") }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    private fun show(step: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start/$step.png").absoluteFile.apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $step: screen")
        texts().forEach { println("   $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        println("== cloud stub requests: ${cloud.requests}")
        println("== xtream stub requests: ${xtream.requests}")
        println("== PNG: ${png.path}")
    }
}
