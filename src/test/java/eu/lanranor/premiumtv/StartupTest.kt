/*
 * Launches MainActivity under Robolectric against an in-process CloudStub, whose every sync
 * answers "expired", and checks start-up, the Start screen and background syncing. The stub's
 * address goes into a system property, and preferences are seeded while the test instance is
 * built, before the rule launches the activity. Each test therefore sees a relaunch after an
 * earlier run. Time is moved by idling the shadow main looper, and results are read from the
 * stub's request log and crash list.
 */
package eu.lanranor.premiumtv

import android.view.WindowManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import eu.lanranor.premiumtv.stubs.CloudStub
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start-up, the Start screen, navigation: the app as the launcher starts it (MainActivity, PremiumApp) against the cloud stub. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * Field initialisers and init run before the rule starts the activity, so the app already
     * finds this stub's URL in the property.
     */
    private val cloud = CloudStub().also { System.setProperty("premiumtv.cloud", it.url) }

    /**
     * Resetting these globals to their defaults makes the later "saphir" and 5 assertions prove
     * the values were read back from preferences, not left over from another test in the same
     * process.
     */
    init {
        Gold.theme = THEMES[0]
        ScreenMargin.percent = 0
        // What an earlier run left: a crash report, a theme and a screen margin.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences(Store.PREFS, Context.MODE_PRIVATE).edit()
            .putString(Store.CRASH_KEY, "java.lang.IllegalStateException: boom").putString("theme", "saphir")
            .putInt("screen_margin", 5).commit()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @After fun stop() = cloud.close()

    @Test fun startUpReportsTheCrashSyncsAndOpensStartAfterTheSplash() {
        rule.waitFor { "POST /api/sync" in cloud.requests }
        // One simulated second later, the splash text must still be on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        rule.onNodeWithText("Chargement…").assertIsDisplayed()
        rule.waitForText("Essai terminé")
        // The exact list shows that the stored crash is posted before the first sync and that
        // nothing else is requested.
        assertEquals(listOf("POST /api/crash", "POST /api/sync"), cloud.requests)
        assertEquals("java.lang.IllegalStateException: boom", cloud.crashes.single())
        assertEquals("saphir", Gold.theme.id)
        assertEquals(5, ScreenMargin.percent)
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test fun startScreenShowsTheDeviceAndChecksThePayment() {
        rule.waitForText("Essai terminé : licence à vie 29,99 € sur le site")
        val device = DeviceId.of(rule.activity)
        rule.onNodeWithText(device.mac).assertIsDisplayed()
        rule.onNodeWithText(device.key).assertIsDisplayed()
        rule.onNodeWithText("portal.example").assertIsDisplayed()
        rule.onNodeWithContentDescription("QR code").assertIsDisplayed()
        rule.onNodeWithText("J'ai payé : vérifier").pressOk()
        // The stub always answers "expired", so the check reports the device as not activated.
        rule.waitForToast("Pas encore activé")
        // With the stub stopped, the second check cannot connect, and the toast starts with this
        // prefix.
        cloud.close()
        rule.onNodeWithText("J'ai payé : vérifier").pressOk()
        rule.waitForToast("Serveur injoignable : ")
    }

    @Test fun backAtTheRootClosesAndTheCloudIsSyncedEveryHalfHour() {
        rule.waitForText("Essai terminé")
        val syncs = cloud.requests.count { it == "POST /api/sync" }
        // Thirty simulated minutes must trigger exactly one more sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        rule.waitFor { cloud.requests.count { it == "POST /api/sync" } == syncs + 1 }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(rule.activity.isFinishing)
    }
}
