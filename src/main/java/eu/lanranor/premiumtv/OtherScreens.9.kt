package eu.lanranor.premiumtv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun StartScreen(repo: Repo, updater: Updater, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }

    val lic = repo.license
    // remember has no key, so the QR code is built once while this screen stays composed and does
    // not follow later changes to the portal link.
    val qr = remember { qrCode(repo.cloud.portalLink("playlists")) }

    // On pose le focus sur le bouton principal dès que le panneau est apparu.
    LaunchedEffect(lic?.status, lic?.hasUpdate, repo.syncing) {
        // Keyed on the values that decide which button holds the focus requester, so focus is
        // requested again whenever that holder changes. The short delay gives the new button time
        // to appear first.
        delay(150)
        focusLater(focus)
    }
    // Licence active : on passe directement à l'accueil.
    LaunchedEffect(lic?.status, repo.syncing) {
        // Skipped while a sync runs, so an active status is only acted on once syncing has
        // finished.
        if (!repo.syncing && lic?.status == "active") nav.replace(Screen.Home)
    }

    Box(Modifier.fillMaxSize().goldBackground(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Logo(big = true)
            Spacer(Modifier.height(26.dp))
            Row(
                Modifier.goldPanel().padding(24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(170.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(qr, "QR code", Modifier.fillMaxSize())
                }
                Spacer(Modifier.width(28.dp))
                Column(Modifier.width(400.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Ajoute tes playlists et active l'application sur :", color = Gold.grey, fontSize = 13.sp)
                    Text("https://portal.example".removePrefix("https://"), color = Gold.main, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    InfoLine("Adresse MAC", repo.cloud.device.mac, true)
                    InfoLine("Clé de l'appareil", repo.cloud.device.key, true)
                    Spacer(Modifier.height(6.dp))

                    // Une seule ligne de statut, selon l'état de la licence.
                    val (status, color) = when {
                        lic == null && repo.syncing -> "Connexion au serveur…" to Gold.grey
                        // When no sync error is recorded, a hint to check the Internet connection
                        // is shown instead.
                        lic == null -> ("Serveur injoignable : ${repo.syncError ?: "vérifie Internet"}") to Color(0xFFF87171)
                        lic.status == "active" -> "✓ Licence à vie activée" to Color(0xFF86EFAC)
                        lic.status == "blocked" -> "Appareil bloqué : contacte le support" to Color(0xFFF87171)
                        // Reached only for a license that is neither active nor blocked.
                        repo.usable -> "Essai gratuit jusqu'au ${formatDate(lic.trialUntil)}" to Gold.main
                        else -> "Essai terminé : licence à vie ${lic.price} sur le site" to Color(0xFFF87171)
                    }
                    Text(status, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)

                    // Consigne discrète : pas de playlist = scanner le QR.
                    if (lic != null && repo.usable && repo.playlists.isEmpty()) {
                        Text("Aucune playlist : scanne le QR code pour en ajouter une.", color = Gold.grey, fontSize = 12.sp)
                    }
                    updater.message?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(it, color = Color(0xFFFCA5A5), fontSize = 12.sp)
                    }

                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Stays false until a license is loaded.
                        val update = lic != null && lic.hasUpdate
                        // Encadré de mise à jour (seulement s'il y en a une).
                        if (lic != null && update) UpdateBox(lic, updater, focus)
                        // Only one element gets the focus requester: the update box when there is
                        // an update, otherwise this main button.
                        if (lic == null) {
                            GoldButton(
                                if (repo.syncing) "Connexion…" else "Réessayer", Icons.Outlined.Refresh,
                                primary = !update,
                                focusRequester = if (update) null else focus,
                            ) { scope.launch { checkLicense(repo) } }
                        } else if (repo.usable) {
                            GoldButton("Continuer", null, primary = !update, focusRequester = if (update) null else focus) {
                                nav.replace(Screen.Home)
                            }
                        } else {
                            GoldButton(
                                if (repo.syncing) "Vérification…" else "J'ai payé : vérifier",
                                Icons.Outlined.Refresh,
                                primary = !update,
                                focusRequester = if (update) null else focus,
                            ) { scope.launch { checkPayment(repo, context) } }
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Text("Version $APP_VERSION", color = Color(0x99FFFFFF), fontSize = 11.sp)
        }
    }
}
