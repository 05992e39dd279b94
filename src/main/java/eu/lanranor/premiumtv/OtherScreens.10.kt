package eu.lanranor.premiumtv

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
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
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun SettingsScreen(repo: Repo, updater: Updater, nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // Waits 120 ms before requesting focus, so the MPEG-TS button, the only one given `focus`, has
    // been composed first.
    LaunchedEffect(Unit) { delay(120); focusLater(focus) }
    val lic = repo.license
    Column(
        modifier = Modifier.fillMaxSize().goldBackground(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Header("Paramètres", nav::back)
        CenterCard(800) {
            Text("Format des chaînes en direct", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Si une chaîne ne se lance pas, essaie l'autre format.", color = Gold.grey, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                GoldButton("MPEG-TS (.ts)", selected = !repo.useHls, focusRequester = focus) { repo.setHls(false) }
                GoldButton("HLS (.m3u8)", selected = repo.useHls) { repo.setHls(true) }
            }
            Spacer(Modifier.height(16.dp))
            Text("Thème", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Couleur de l'interface : un clic applique le thème et enregistre le choix.
            THEMES.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(bottom = 8.dp)) {
                    // THEMES is split into rows of at most four, so 10 themes would give rows of
                    // 4, 4 and 2.
                    row.forEach { t ->
                        GoldButton(t.label, selected = Gold.theme.id == t.id) {
                            // Gold.theme changes the running interface and store.themeId keeps the
                            // choice. Both are set together so the highlighted button matches what
                            // is stored.
                            Gold.theme = t
                            repo.store.themeId = t.id
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("Marges de l'écran", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Si les bords de l'image sont coupés par ta télé, augmente la marge.", color = Gold.grey, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ScreenMargin.CHOICES.forEach { p ->
                    GoldButton(label = if (p == 0) "Aucune" else "$p %", selected = ScreenMargin.percent == p) {
                        ScreenMargin.percent = p
                        repo.store.screenMargin = p
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("Mise à jour", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Version installée : $APP_VERSION", color = Gold.grey, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // Copies the license into a local value so the null check on the next line smart-casts
            // it.
            val cur = lic
            // When the license already reports an update, the update box replaces the check
            // button.
            if (cur != null && cur.hasUpdate) {
                UpdateBox(cur, updater, null)
            } else {
                GoldButton(if (repo.syncing) "Recherche…" else "Rechercher une mise à jour",
                    icon = Icons.Outlined.Refresh) {
                    // The coroutine runs in the screen's composition scope and is cancelled if the
                    // screen leaves composition.
                    scope.launch {
                        val result = repo.synchronize()
                        // A null result or hasUpdate == false sends no notification.
                        if (result?.hasUpdate == true) sendUpdateNotification(ctx)
                    }
                }
            }
            // Any updater message is shown in light red, whichever branch above was taken.
            updater.message?.let { Text(it, color = Color(0xFFFCA5A5), fontSize = 12.sp) }
            Spacer(Modifier.height(16.dp))
            Text("Données", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                GoldButton("Effacer les favoris", icon = Icons.Outlined.Delete) {
                    repo.clearFavorites()
                    Toast.makeText(ctx, "Favoris effacés", Toast.LENGTH_SHORT).show()
                }
                GoldButton("Effacer « Reprendre »", icon = Icons.Outlined.Delete) {
                    repo.clearResume()
                    Toast.makeText(ctx, "Historique effacé", Toast.LENGTH_SHORT).show()
                }
            }
            Spacer(Modifier.height(14.dp))
            Text("MAC ${repo.cloud.device.mac} · clé ${repo.cloud.device.key}", color = Gold.grey, fontSize = 12.sp)
            Text("Aucun contenu n'est fourni avec l'application.", color = Gold.grey, fontSize = 12.sp)
        }
    }
}
