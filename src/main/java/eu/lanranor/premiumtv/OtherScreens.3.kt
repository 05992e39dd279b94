package eu.lanranor.premiumtv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ActivationScreen(repo: Repo, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the LaunchedEffect and the check button share one requester across
    // recompositions.
    val focus = remember { FocusRequester() }
    // Give the screen a moment to lay out before moving focus to the check button
    LaunchedEffect(Unit) {
        delay(120)
        focusLater(focus)
    }
    val lic = repo.license
    Column(goldBackground(Modifier.fillMaxSize()), horizontalAlignment = Alignment.Start) {
        Header("Activation", nav::back)
        CenterCard(680) {
            // Branch order matters: the null check must come first so later branches can read lic,
            // and "blocked" wins over repo.usable.
            Text(
                when {
                    lic == null -> "Connexion au serveur impossible"
                    lic.status == "blocked" -> "Cet appareil est bloqué"
                    repo.usable -> "Appareil activé"
                    else -> "Ton essai gratuit est terminé"
                },
                color = Gold.main, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            // Uses the same branch order as the title above, so change both together. A null
            // syncError shows "pas de réponse".
            Text(
                text = if (lic == null) "Vérifie la connexion Internet de la box. (${repo.syncError ?: "pas de réponse"})"
                else if (lic.status == "blocked") "Contacte le support PREMIUM TV."
                else if (repo.usable) "Tout est en ordre, bon visionnage !"
                else "Active la licence à vie (${lic.price}, paiement unique) : scanne le QR code avec ton téléphone ou va sur le site, puis entre l'adresse MAC et la clé ci-dessous.",
                color = Color.White, fontSize = 14.sp,
            )
            Spacer(Modifier.height(18.dp))
            DeviceBlock(repo, "activate", "Activer sur")
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The check runs in the composition's scope, so leaving this screen cancels it;
                // the label switches while repo.syncing is true.
                GoldButton(
                    if (repo.syncing) "Vérification…" else "J'ai payé : vérifier",
                    Icons.Outlined.Refresh, primary = true, focusRequester = focus,
                ) { scope.launch { syncLicense(repo, context, nav) } }
                GoldButton("Retour", null) { nav.back() }
            }
        }
    }
}
