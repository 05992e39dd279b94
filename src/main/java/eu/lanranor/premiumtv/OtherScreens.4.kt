package eu.lanranor.premiumtv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Account page: device, licence and IPTV subscription details, with its action buttons.
@Composable
fun AccountScreen(repo: Repo, nav: Nav) {
    var acc by remember { mutableStateOf<AccountInfo?>(null) }
    // Récupère l'abonnement IPTV au chargement de l'écran.
    var accErr by remember { mutableStateOf<String?>(null) }
    val focusReq = remember { FocusRequester() }
    // Focus is requested before the account call, so the Retour button gets focus even when the
    // call is slow or throws.
    LaunchedEffect(Unit) {
        delay(100)
        focusReq.focusLater()
        // Any exception leaves acc null and shows the error, with "erreur inconnue" when it has no
        // message.
        try { acc = repo.account() }
        catch (e: Exception) { accErr = e.message ?: "erreur inconnue" }
    }
    val pl = repo.playlist
    val lic = repo.license
    Column(Modifier.fillMaxSize().goldBackground(), Arrangement.Top, Alignment.Start) {
        Header("Compte", onBack = nav::back)
        CenterCard(700) {
            Text("Mon appareil", color = Gold.main, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            InfoLine("Adresse MAC", repo.cloud.device.mac, mono = true)
            InfoLine("Clé de l'appareil", repo.cloud.device.key, mono = true)
            // État de la licence PREMIUM TV.
            InfoLine("Licence PREMIUM TV", when {
                lic == null -> "inconnue (hors connexion)"
                // Order matters: a trial shows its end date only while repo.usable, and an
                // unusable trial falls through to "Essai terminé".
                lic.status == "active" -> "À vie"
                lic.status == "trial" && repo.usable -> "Essai jusqu'au " + formatDate(lic.trialUntil)
                lic.status == "blocked" -> "Bloquée"
                else -> "Essai terminé"
            })
            Spacer(Modifier.height(14.dp))
            Text("Mon abonnement IPTV", color = Gold.main, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            InfoLine("Playlist", pl?.name ?: "-")
            InfoLine("Serveur", pl?.server ?: "-")
            InfoLine("Utilisateur", pl?.user ?: "-")
            // The subscription block appears only when a playlist is set; an error wins over the
            // loading text.
            if (pl != null) when {
                accErr != null -> Text("Impossible de lire l'abonnement : $accErr",
                    color = Color(0xFFF87171), fontSize = 13.sp)
                acc == null -> Text("Chargement…", color = Gold.grey, fontSize = 13.sp)
                else -> acc?.let { a ->
                    InfoLine("Statut", if (a.status.equals("Active", true)) "Actif" else a.status)
                    // A null expiry is shown as unlimited.
                    InfoLine("Expire le", if (a.expires != null) formatDate(a.expires) else "Illimité")
                    InfoLine("Connexions", "${a.activeConnections} / ${a.maxConnections}")
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                GoldButton("Retour", null, focusRequester = focusReq) { nav.back() }
                // Hidden only for "active"; a null licence (offline) still offers activation.
                if (lic?.status != "active") GoldButton("Activer à vie", null) { nav.go(Screen.Activation) }
            }
        }
    }
}
