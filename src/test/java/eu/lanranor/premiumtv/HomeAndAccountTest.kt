package eu.lanranor.premiumtv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Activation, Home and Account: screens behind the licence, composed with the app's own objects. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeAndAccountTest {
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private var h: Harness? = null

    @After fun stop() = h?.close() ?: Unit

    @Test fun activationShowsTheRefusedLicenceAndChecksAgain() {
        val h = Harness(start = Screen.Activation).also { this.h = it }
        h.sync()
        rule.setContent { ActivationScreen(h.repo, h.nav) }
        rule.onNodeWithText("Ton essai gratuit est terminé").assertIsDisplayed()
        rule.onNodeWithText("Active la licence à vie (29,99 €", substring = true).assertIsDisplayed()
        rule.onNodeWithText(h.device.mac).assertIsDisplayed()
        rule.onNodeWithContentDescription("QR code").assertIsDisplayed()
        rule.onNodeWithText("J'ai payé : vérifier").pressOk()
        rule.waitForToast("Pas encore activé")
        assertEquals(2, h.cloud.requests.count { it == "POST /api/sync" })
        rule.onNodeWithText("Retour").pressOk()
        assertEquals(Screen.Home, h.nav.current)
    }

    @Test fun homeShowsDeviceLicenceExpiryAndGreetingAndItsTilesLead() {
        val h = Harness(firstName = "Marie").also { this.h = it }
        h.sync()
        rule.setContent { HomeScreen(h.repo, h.updater, h.nav) }
        rule.onNodeWithText("MAC : ${h.device.mac}").assertIsDisplayed()
        rule.onNodeWithText("Essai terminé — activation requise").assertIsDisplayed()
        rule.onNodeWithText("Marie").assertIsDisplayed()
        rule.waitForText("Abonnement expire le : ${formatDate(1893456000)}")
        rule.onNodeWithText("TV en direct").pressOk()
        assertEquals(Screen.Activation, h.nav.current)
        h.nav.back()
        rule.onNodeWithText("Changer de playlist").pressOk()
        assertEquals(Screen.Playlists, h.nav.current)
        h.nav.back()
        rule.onNodeWithText("Paramètres").pressOk()
        assertEquals(Screen.Settings, h.nav.current)
        h.nav.back()
        rule.onNodeWithText("Recharger").pressOk()
        rule.waitForToast("Listes rechargées")
    }

    @Test fun accountShowsDevicePlaylistAndSubscription() {
        val h = Harness(start = Screen.Account).also { this.h = it }
        h.sync()
        rule.setContent { AccountScreen(h.repo, h.nav) }
        rule.onNodeWithText(h.device.key).assertIsDisplayed()
        rule.onNodeWithText("Essai terminé").assertIsDisplayed()
        rule.onNodeWithText("Maison").assertIsDisplayed()
        rule.onNodeWithText(h.xtream.url).assertIsDisplayed()
        rule.waitForText("Actif")
        rule.onNodeWithText(formatDate(1893456000)).assertIsDisplayed()
        rule.onNodeWithText("0 / 2").assertIsDisplayed()
        rule.onNodeWithText("Activer à vie").pressOk()
        assertEquals(Screen.Activation, h.nav.current)
    }

    @Test fun accountShowsTheServersRefusal() {
        val h = Harness(password = "wrong", start = Screen.Account).also { this.h = it }
        h.sync()
        rule.setContent { AccountScreen(h.repo, h.nav) }
        rule.waitForText("Impossible de lire l'abonnement : Identifiant ou mot de passe refusé")
        assertTrue(h.xtream.requests.single().startsWith("/player_api.php?username=demo&password=wrong"))
    }
}
