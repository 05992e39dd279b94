package eu.lanranor.premiumtv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Formulaire d'ajout d'une playlist Xtream Codes (ou d'un lien M3U). */
@Composable
fun AddPlaylistScreen(repo: Repo, nav: Nav) {
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    var name by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("http://") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so this runs once when the screen enters composition and moves focus to the
    // name field after 150 ms.
    LaunchedEffect(Unit) { delay(150L); focusLater(focus) }

    Column(Modifier.fillMaxSize().goldBackground(), horizontalAlignment = Alignment.Start) {
        Header("Ajouter une playlist", { nav.back() })
        CenterCard {
            Text("Identifiants Xtream Codes", color = Gold.main, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("Plus simple : ajoute-la sur ${"https://portal.example".removePrefix("https://")} depuis ton téléphone. PREMIUM TV ne fournit aucune chaîne.",
                color = Gold.grey, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            TvField("Nom (ex : Maison)", name, { name = it }, requester = focus)
            TvField("Serveur (ex : http://exemple.com:8080) ou lien M3U", server, { server = it }, keyboard = KeyboardType.Uri)
            TvField("Utilisateur", user, { user = it })
            TvField("Mot de passe", pass, { pass = it }, password = true, last = true)
            error?.let { Text(it, color = Color(0xFFF87171), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp)) }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // While busy, extra presses are ignored, so only one check runs at a time.
                GoldButton(if (busy) "Vérification…" else "Enregistrer", Icons.Filled.CheckCircle, primary = true, onClick = {
                    if (busy) return@GoldButton
                    val s = server.trim()
                    when {
                        s.length < 10 -> error = "Indique l'adresse du serveur."
                        else -> {
                            // Any earlier error is cleared while the new check runs.
                            busy = true; error = null
                            scope.launch {
                                // Any exception from addPlaylist becomes the displayed error, with
                                // "connexion impossible" when it has no message; a null result
                                // means success.
                                val err = runCatching {
                                    repo.addPlaylist(name, server.trim(), user.trim(), pass.trim(),
                                        if (name.trim().isEmpty()) "Ma playlist" else name)
                                    null
                                }.getOrElse { t -> t.message ?: "connexion impossible" }
                                // Busy is reset on both outcomes, so the button is usable again
                                // after a failure.
                                busy = false
                                if (err == null) nav.back() else error = err
                            }
                        }
                    }
                })
                GoldButton("Annuler", onClick = { nav.back() })
            }
        }
    }
}
