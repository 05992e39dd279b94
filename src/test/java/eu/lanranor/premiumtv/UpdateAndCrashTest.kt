/*
 * Drives HomeScreen's update dialog and the crash handler through a Harness built on the cloud
 * stub. The stub offers version code 10 and serves the APK file. The first test walks the prompt
 * through a missing install permission, a full download handed to the installer, a failed download
 * and a dismissal that records the code. The second test checks that an uncaught exception becomes
 * a capped pending report, which the next sync sends and then clears.
 */
package eu.lanranor.premiumtv

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import eu.lanranor.premiumtv.stubs.CloudStub
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App update through the Home dialog, crash report. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateAndCrashTest {
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    @get:Rule val files = TemporaryFolder()
    private var h: Harness? = null

    @After fun stop() = h?.close() ?: Unit

    @Test fun theOfferedVersionIsDownloadedAndHandedToTheInstallerOrHiddenForLater() {
        // 200,000 bytes counting 0 to 255 over and over, so the byte comparison below would catch
        // truncation or reordering.
        val apk = files.newFile("premiumtv-1.7.0.apk").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        val h = Harness(update = CloudStub.Update(apk, 10, "1.7.0")).also { this.h = it }
        h.sync()
        // Reset so that a dismissal in another test cannot hide the prompt; 0 also differs from
        // the 10 expected at the end.
        UpdatePrompt.dismissedCode = 0
        rule.setContent { HomeScreen(h.repo, h.updater, h.nav) }
        rule.onNodeWithText("Nouvelle version disponible").assertExists()
        rule.onNodeWithText("Mettre à jour (version 1.7.0)").pressOk()
        rule.waitForToast("Autorise l'installation puis relance la mise à jour")
        val app = shadowOf(h.context as android.app.Application)
        // Without permission to install packages, the app opens the unknown-sources settings page
        // instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)

        shadowOf(h.context.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Mettre à jour maintenant").pressOk()
        rule.waitFor { h.updater.progress == 1f }
        rule.waitFor { app.peekNextStartedActivity() != null }
        val install = app.nextStartedActivity
        // The installer gets a content URI with read permission granted, not a file path.
        assertEquals(Intent.ACTION_VIEW to "content", install.action to install.data?.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk.readBytes(), File(h.context.cacheDir, "updates/update.apk").readBytes())

        // Stopping the stub makes the next download attempt fail.
        h.cloud.close()
        rule.onNodeWithText("Téléchargement…").pressOk()
        rule.waitForText("Téléchargement impossible")
        rule.onNodeWithText("Plus tard").pressOk()
        rule.waitFor { rule.onAllNodesWithText("Nouvelle version disponible").fetchSemanticsNodes().isEmpty() }
        assertEquals(10, UpdatePrompt.dismissedCode)
    }

    @Test fun anUncaughtExceptionIsKeptCappedThenSentAtTheNextSyncAndCleared() {
        val h = Harness().also { this.h = it }
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("x".repeat(20_000)))
        val report = h.store.pendingCrash!!
        // A 20,000-character message is cut to exactly 15,000 characters, with the device header
        // included.
        assertEquals(15_000, report.length)
        assertTrue(report.startsWith("Appareil : ") && "IllegalStateException" in report)
        // The report must arrive unchanged and only once, after which nothing is left pending.
        assertNull(h.sync())
        assertEquals(report, h.cloud.crashes.single())
        assertNull(h.store.pendingCrash)
    }
}
