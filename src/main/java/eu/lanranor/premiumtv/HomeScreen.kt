package eu.lanranor.premiumtv

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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

/** Menu principal à carrés dorés : TV en direct, Films, Séries, Compte, Changer de playlist,
 *  plus Paramètres / Recharger / Fichier à droite ; MAC, licence et date d'expiration en haut. */
@Composable
fun HomeScreen(repo: Repo, updater: Updater, nav: Nav) {
    val ctx = LocalContext.current
    val liveFocus = remember { FocusRequester() }

    // Compteur qui force le rafraîchissement de la date d'expiration après « Recharger ».
    var refreshTick by remember { mutableIntStateOf(0) }

    // Date d'expiration du compte — « illimité » si elle est manquante/illisible.
    val expiry = remember { mutableStateOf("…") }
    val playlist = repo.playlist
    // Keyed on both values, so a playlist change or a bump of refreshTick restarts the effect and
    // cancels any fetch still running. The value is reset to "…" first so an old date never stays
    // visible during a reload.
    LaunchedEffect(playlist, refreshTick) {
        expiry.value = when {
            playlist == null -> ""   // aucun compte : « Aucune playlist » comble déjà la place
            else -> "…"
        }
        // With no playlist the value stays empty and repo.account() is never called.
        if (playlist == null) return@LaunchedEffect
        // A missing expiry shows "illimité". Any exception, not only network errors, shows
        // "connexion impossible".
        expiry.value = try {
            val info = repo.account()
            info.expires?.let { formatDate(it) } ?: "illimité"
        } catch (e: Exception) {
            "connexion impossible"
        }
    }

    // Focus sur le 1er carré (après composition) pour que la télécommande fonctionne
    // dès l'affichage. Délai court : évite le crash si la vue n'est pas encore attachée.
    LaunchedEffect(Unit) {
        // requestFocus throws IllegalStateException if the requester is not yet attached to a
        // tile. That case is swallowed, so the screen then simply opens without initial focus.
        delay(150)
        try { liveFocus.requestFocus() } catch (_: IllegalStateException) {}
    }

    // « Recharger » recharge depuis le serveur puis réaffiche la date d'expiration.
    val scope = rememberCoroutineScope()
    val license = repo.license
    // Order matters: "active" wins before usable is checked. A trial that is no longer usable, and
    // any unknown status, falls through to the activation-required line.
    val licLine = when {
        license == null -> if (repo.syncing) "Connexion…" else "Hors connexion"
        license.status == "active" -> "Licence à vie"
        license.status == "trial" && repo.usable -> "Essai gratuit jusqu'au " + formatDate(license.trialUntil)
        license.status == "blocked" -> "Appareil bloqué"
        else -> "Essai terminé — activation requise"
    }

    Box(
        modifier = Modifier.fillMaxSize().goldBackground(),
        contentAlignment = Alignment.TopStart
    ) {
        // ── En haut à gauche : MAC (et statut de licence) ──
        Column(
            modifier = Modifier.align(Alignment.TopStart).padding(start = 48.dp, top = 28.dp)
        ) {
            Text("MAC : ${repo.cloud.device.mac}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The colour follows repo.usable, not the status text, so "Connexion…" and "Hors
            // connexion" are red whenever usable is false.
            Text(licLine, color = if (repo.usable) Gold.main else Color(0xFFF87171), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        // ── En haut à droite : date d'expiration du compte ──
        Text(
            text = if (playlist == null) "Aucune playlist" else "Abonnement expire le : ${expiry.value}",
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 28.dp, end = 48.dp),
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
        )

        // ── Mise à jour disponible et non écartée → fenêtre de mise à jour ──
        // The dialog returns as soon as updateCode differs from the dismissed one. Dismissing one
        // release therefore hides only that release. The download runs in the screen's remembered
        // scope and is cancelled if HomeScreen leaves composition.
        if (license != null && license.hasUpdate && UpdatePrompt.dismissedCode != license.updateCode) {
            UpdateDialog(license, updater) { scope.launch { updater.downloadAndInstall(license.updateUrl) } }
        }

        // ── En haut au centre : mise à jour disponible + message de l'updater ──
        repo.license?.let { l ->
            if (l.hasUpdate) {
                Column(
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    UpdateBox(lic = l, updater = updater, requester = null)
                    updater.message?.let { Text(it, color = Color(0xFFFCA5A5), fontSize = 11.sp) }
                }
            }
        }

        // ── Grille centrée ──
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {

            // Logo + séparateur doré + « Bienvenue, … » (prénom du compte).
            Row(verticalAlignment = Alignment.CenterVertically) {
                Logo(large = true)
                // A missing or whitespace-only name hides the whole greeting, including the gold
                // separator.
                val firstName = repo.license?.firstName.orEmpty()
                if (firstName.isNotBlank()) {
                    Spacer(Modifier.width(26.dp))
                    Box(Modifier.width(2.dp).height(64.dp).background(Gold.main.copy(alpha = 0.6f)))
                    Spacer(Modifier.width(26.dp))
                    Column {
                        Text("Bienvenue,", color = Gold.grey, fontSize = 16.sp)
                        Text(
                            text = firstName,
                            color = Gold.main,
                            fontSize = 40.sp,
                            fontFamily = ScriptFont,
                            maxLines = 1
                        )
                    }
                }
            }
            Spacer(Modifier.height(48.dp))

            // The tile heights must stay in step: 90 + 12 + 90 = 192 for the middle column,
            // matching the 192dp live tile and the 192dp button column.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // TV en direct — grand carré à gauche, reçoit le focus initial.
                GoldTile(
                    label = "TV en direct", icon = Icons.Filled.LiveTv,
                    width = 190.dp, height = 192.dp, iconSize = 80.dp, fontSize = 18.sp,
                    requester = liveFocus,
                ) { open(repo, nav, Screen.Live()) }

                // Films + Séries, puis Compte + Changer de playlist.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        GoldTile("Films", Icons.Outlined.PlayCircle, width = 130.dp, height = 90.dp) { open(repo, nav, Screen.Vod(Kind.MOVIE)) }
                        GoldTile("Séries", Icons.Outlined.Movie, width = 130.dp, height = 90.dp) { open(repo, nav, Screen.Vod(Kind.SERIES)) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        GoldTile("Compte", Icons.Outlined.Person, width = 130.dp, height = 90.dp) { open(repo, nav, Screen.Account) }
                        GoldTile("Changer de playlist", Icons.Outlined.SwapHoriz, width = 130.dp, height = 90.dp, iconSize = 24.dp, fontSize = 12.sp) { nav.go(Screen.Playlists) }
                    }
                }

                // Paramètres, Recharger, Fichier — 140dp de large, répartis sur la hauteur
                // du carré « TV en direct » (SpaceBetween).
                Column(
                    modifier = Modifier.height(192.dp).width(140.dp),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    GoldButton("Paramètres", Icons.Outlined.Settings, modifier = Modifier.width(140.dp)) { nav.go(Screen.Settings) }
                    GoldButton("Recharger", Icons.Outlined.Refresh, modifier = Modifier.width(140.dp)) {
                        // Recharge depuis le serveur, puis rafraîchit la date.
                        repo.reload()
                        // reload() runs synchronously before the network sync. refreshTick is
                        // bumped whether or not sync failed, so the expiry is re-read either way.
                        // A null err means success.
                        scope.launch {
                            val err = repo.sync()
                            refreshTick++
                            Toast.makeText(ctx, if (err == null) "Listes rechargées" else "Serveur injoignable : $err", Toast.LENGTH_SHORT).show()
                        }
                    }
                    GoldButton("Fichier", Icons.Outlined.Folder, modifier = Modifier.width(140.dp)) { nav.go(Screen.Playlists) }
                }
            }
        }

        Text(
            text = "Version : $APP_VERSION",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp),
            color = Color(0xAAFFFFFF), fontSize = 11.sp, fontWeight = FontWeight.Bold
        )
    }
}

/** Sections protégées : verrouillées tant que la licence n'est pas utilisable ;
 *  sans playlist, on oriente l'utilisateur vers la liste des playlists. */
private fun open(repo: Repo, nav: Nav, screen: Screen) {
    // The license check comes first, so a device that is not usable goes to activation even when
    // it also has no playlist. Tiles that call nav.go directly, like Paramètres and the playlist
    // ones, skip both checks.
    when {
        !repo.usable -> nav.go(Screen.Activation)
        repo.playlist == null -> nav.go(Screen.Playlists)
        else -> nav.go(screen)
    }
}
