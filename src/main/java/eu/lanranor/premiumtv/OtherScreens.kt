/*
 * Compose screens for a TV remote: activation, account, playlist list, add-playlist form, start
 * screen, settings, and a shared update button. Each screen reads licence, playlist and sync state
 * from Repo when it composes. It moves between screens through Nav. Clicks launch suspend work in
 * a scope from rememberCoroutineScope. Each screen remembers one FocusRequester, attaches it to a
 * single primary control, and then in a LaunchedEffect waits 100–150 ms before calling focusLater
 * so the control has time to attach. The playlist list builds each row through
 * PlaylistItemContent, which pairs a select box with a delete box.
 */
package eu.lanranor.premiumtv

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Scrollable gold panel of the given width, centred on the screen.
@Composable
private fun CenterCard(width: Int = 620, content: @Composable () -> Unit) {
    // The 20 dp bottom padding shrinks the centring area, so the card sits about 10 dp above the
    // true centre of the screen.
    Box(Modifier.fillMaxSize().padding(bottom = 20.dp), contentAlignment = Alignment.Center) {
        // Padding comes after verticalScroll, so the 24 dp inset belongs to the scrolled content
        // and does not shrink the viewport; goldPanel is outside the scroll and stays fixed.
        Column(
            Modifier.width(width.dp).goldPanel().verticalScroll(rememberScrollState()).padding(24.dp)
        ) {
            content()
        }
    }
}

/**
 * Label and value row; the fixed 190 dp label column lines up the values of consecutive InfoLines,
 * and monospace is used for identifiers such as the MAC and device key.
 */
@Composable
private fun InfoLine(label: String, value: String, monospace: Boolean = false) {
    Row(Modifier.padding(vertical = 6.dp)) {
        Text(
            label,
            color = Gold.grey,
            fontSize = 14.sp,
            modifier = Modifier.width(190.dp)
        )
        Text(
            value,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default
        )
    }
}

// requestFocus throws while the requester isn't attached yet; that case is ignored.
private fun focusLater(f: FocusRequester) {
    // Any other exception type still propagates; only IllegalStateException is swallowed.
    try {
        f.requestFocus()
    } catch (e: IllegalStateException) {
    }
}

/**
 * Shows a QR code for a portal page, the portal host name, and this device's MAC and key, so the
 * user can link the device from a phone; portalPath picks the page ("activate" or "playlists").
 */
@Composable
private fun DeviceBlock(repo: Repo, portalPath: String, title: String) {
    // QR code pointing to the portal page, rebuilt only when the path changes
    val qr = remember(portalPath) { qrCode(repo.cloud.portalLink(portalPath)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(130.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
                .padding(6.dp)
        ) {
            Image(qr, "QR code", Modifier.fillMaxSize())
        }
        Spacer(Modifier.width(20.dp))
        Column {
            Text(title, color = Gold.grey, fontSize = 13.sp)
            Text(PORTAL.removePrefix("https://"), color = Gold.main, fontSize = 20.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            InfoLine("Adresse MAC", repo.cloud.device.mac, true)
            InfoLine("Clé de l'appareil", repo.cloud.device.key, true)
        }
    }
}

/**
 * Activation screen. Its headline and explanation use the same precedence: no licence (server
 * unreachable), then blocked, then usable, then trial ended. Because of this order, a blocked
 * device is reported as blocked even if usable were true.
 */
@Composable
fun ActivationScreen(repo: Repo, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // Give the screen a moment to lay out before moving focus to the check button
    LaunchedEffect(Unit) {
        delay(120)
        focusLater(focus)
    }
    // Copying the property into a local val lets the compiler smart-cast it to non-null in the
    // later branches, so lic.status can be read after the null check.
    val lic = repo.license
    Column(Modifier.fillMaxSize().goldBackground(), horizontalAlignment = Alignment.Start) {
        Header("Activation", nav::back)
        CenterCard(680) {
            Text(
                when {
                    // Example: with no licence and syncError null, the body reads "… (pas de
                    // réponse)"; with syncError set, its text replaces that fallback.
                    lic == null -> "Connexion au serveur impossible"
                    lic.status == "blocked" -> "Cet appareil est bloqué"
                    repo.usable -> "Appareil activé"
                    else -> "Ton essai gratuit est terminé"
                },
                color = Gold.main, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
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
                // Primary button: it is selected and is the focus target. A click starts
                // syncAndReport in the screen scope, and the label switches to "Vérification…"
                // while repo.syncing is true.
                GoldButton(
                    if (repo.syncing) "Vérification…" else "J'ai payé : vérifier",
                    Icons.Outlined.Refresh, selected = true, focusRequester = focus,
                ) { scope.launch { syncAndReport(repo, context) } }
                // Secondary button with no icon; it only navigates back.
                GoldButton("Retour", null) { nav.back() }
            }
        }
    }
}

// Account page: device, licence and IPTV subscription details, with its action buttons.
@Composable
fun AccountScreen(repo: Repo, nav: Nav) {
    // acc stays null until the fetch succeeds; together with accErr it gives three display states:
    // loading, error or data.
    var acc by remember { mutableStateOf<AccountInfo?>(null) }
    // Récupère l'abonnement IPTV au chargement de l'écran.
    var accErr by remember { mutableStateOf<String?>(null) }
    val focusReq = remember { FocusRequester() }
    // Runs once when the screen enters composition: after 100 ms it focuses the Back button, then
    // fetches the account. Because the fetch follows the delay, the subscription data always
    // arrives at least 100 ms after entry. An exception without a message is stored as "erreur
    // inconnue".
    LaunchedEffect(Unit) {
        delay(100)
        focusLater(focusReq)
        try { acc = repo.account() }
        catch (e: Exception) { accErr = e.message ?: "erreur inconnue" }
    }
    val pl = repo.playlist
    val lic = repo.license
    Column(Modifier.fillMaxSize().goldBackground(), Arrangement.Top, Alignment.Start) {
        Header("Compte", onBack = nav::back)
        CenterCard(700) {
            Text("Mon appareil", color = Gold.main, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            InfoLine("Adresse MAC", repo.cloud.device.mac, monospace = true)
            InfoLine("Clé de l'appareil", repo.cloud.device.key, monospace = true)
            // État de la licence PREMIUM TV.
            InfoLine("Licence PREMIUM TV", when {
                lic == null -> "inconnue (hors connexion)"
                lic.status == "active" -> "À vie"
                // A trial is shown with its end date only while repo.usable is true; an expired
                // trial, and any status not listed here, falls through to "Essai terminé".
                lic.status == "trial" && repo.usable -> "Essai jusqu'au " + formatDate(lic.trialUntil)
                lic.status == "blocked" -> "Bloquée"
                else -> "Essai terminé"
            })
            Spacer(Modifier.height(14.dp))
            Text("Mon abonnement IPTV", color = Gold.main, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // With no selected playlist, all three lines show "-".
            InfoLine("Playlist", pl?.name ?: "-")
            InfoLine("Serveur", pl?.server ?: "-")
            InfoLine("Utilisateur", pl?.user ?: "-")
            // The subscription block appears only when a playlist is selected. An error wins over
            // loading, and loading wins over data. Without a playlist nothing is drawn, even
            // though the fetch above still runs.
            if (pl != null) when {
                accErr != null -> Text("Impossible de lire l'abonnement : $accErr",
                    color = Color(0xFFF87171), fontSize = 13.sp)
                acc == null -> Text("Chargement…", color = Gold.grey, fontSize = 13.sp)
                else -> acc?.let { a ->
                    InfoLine("Statut", if (a.status.equals("Active", true)) "Actif" else a.status)
                    // A null expiry is shown as unlimited; otherwise it is formatted with
                    // formatDate. The status above is compared to "Active" case-insensitively and
                    // translated; any other status is shown as received.
                    InfoLine("Expire le", if (a.expires != null) formatDate(a.expires) else "Illimité")
                    // Example: 1 active connection out of 2 allowed reads "1 / 2".
                    InfoLine("Connexions", "${a.activeConnections} / ${a.maxConnections}")
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                GoldButton("Retour", null, focusRequester = focusReq) { nav.back() }
                // The activation shortcut appears for every status except "active", including when
                // the licence is unknown (null).
                if (lic?.status != "active") GoldButton("Activer à vie", null) { nav.go(Screen.Activation) }
            }
        }
    }
}

/**
 * Playlist management screen: QR link to the portal's playlist page, a short scrollable list to
 * pick or delete a playlist, and buttons to add one by remote or to refresh from the server.
 */
@Composable
fun PlaylistsScreen(repo: Repo, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // Read once per composition and shared by the list, the empty check and the focus logic below.
    val playlists = repo.playlists

    // Keyed on the list size, so focus is re-requested after an add or a delete. That moves it
    // back to the first row, or to the Add button once the list is empty.
    LaunchedEffect(playlists.size) { delay(120); focusLater(focus) }

    Column(
        Modifier.fillMaxSize().goldBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Header("Mes playlists", nav::back)
        CenterCard(760) {
            DeviceBlock(repo, "playlists", "Ajoute ou modifie tes playlists sur")
            Spacer(Modifier.height(16.dp))
            Text("Choisis la playlist à utiliser", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The fixed 170 dp height gives the LazyColumn a bounded height; inside CenterCard's
            // verticalScroll an unbounded lazy list would fail at measurement.
            LazyColumn(Modifier.height(170.dp)) {
                // A single adapter is built for the whole list; the same list is passed as both
                // items and playlists, and rows index into it.
                val rows = PlaylistItemContent(playlists, repo, nav, playlists, focus, scope, context)
                // Each index calls the adapter with the item's LazyItemScope as its first
                // argument.
                items(playlists.size) { rows(this, it) }
                // Placeholder row for an empty list; it has no focus target, which is why the Add
                // button takes the requester in that case.
                if (playlists.isEmpty()) {
                    item { Text("Aucune playlist enregistrée.", color = Gold.grey, fontSize = 12.sp) }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The focus requester goes to this button only when there are no playlists;
                // otherwise the first row holds it, so it is never attached to two nodes at once.
                GoldButton("Ajouter avec la télécommande", Icons.Outlined.Add, focusRequester = if (playlists.isEmpty()) focus else null) {
                    nav.go(Screen.AddPlaylist)
                }
                // Refresh runs syncPlaylistsAction in the screen scope, and the label shows
                // progress while repo.syncing is true.
                GoldButton(if (repo.syncing) "Actualisation…" else "Actualiser", Icons.Outlined.Refresh) {
                    scope.launch { syncPlaylistsAction(repo, context) }
                }
            }
        }
    }
}

// Styled outlined text field with optional password masking, keyboard type,
// focus requester and focus-moving keyboard actions.
@Composable
private fun TvField(
    label: String, value: String, onValueChange: (String) -> Unit,
    password: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text,
    isLast: Boolean = false,
    focusRequester: FocusRequester? = null
) {
    val focusManager = LocalFocusManager.current
    // Password fields mask their text visually; the value passed to onValueChange is unchanged.
    val vt = if (password) PasswordVisualTransformation() else VisualTransformation.None
    // Every field except the last shows a Next key; the last shows Done.
    val kbOpts = KeyboardOptions(
        keyboardType = keyboardType,
        imeAction = if (isLast) ImeAction.Done else ImeAction.Next
    )
    // Both keyboard actions move focus down, so a remote user can step through the fields and then
    // on to the controls below the last one.
    val kbActions = KeyboardActions(
        onNext = { focusManager.moveFocus(FocusDirection.Down) },
        onDone = { focusManager.moveFocus(FocusDirection.Down) }
    )
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(label) }, singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
        modifier   = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier),
        visualTransformation = vt,
        keyboardOptions = kbOpts,
        keyboardActions = kbActions,
        colors   = OutlinedTextFieldDefaults.colors(
            focusedTextColor     = Color.White,
            unfocusedTextColor   = Color.White,
            focusedBorderColor   = Gold.light,
            focusedLabelColor    = Gold.main,
            unfocusedLabelColor  = Gold.grey,
            cursorColor = Gold.main,
            unfocusedBorderColor = Gold.dark,
        )
    )
}

/** Formulaire d'ajout d'une playlist Xtream Codes (ou d'un lien M3U). */
@Composable
fun AddPlaylistScreen(repo: Repo, nav: Nav) {
    // Form for adding a playlist; it keeps the field values, a busy flag and the last error
    // message in remembered state.
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    var name by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("http://") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // busy blocks a second submission while the add request is running and changes the button
    // label.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { delay(150L); focusLater(focus) }

    Column(Modifier.fillMaxSize().goldBackground(), horizontalAlignment = Alignment.Start) {
        Header("Ajouter une playlist", { nav.back() })
        CenterCard {
            Text("Identifiants Xtream Codes", color = Gold.main, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("Plus simple : ajoute-la sur ${PORTAL.removePrefix("https://")} depuis ton téléphone. PREMIUM TV ne fournit aucune chaîne.",
                color = Gold.grey, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            TvField("Nom (ex : Maison)", name, { name = it }, focusRequester = focus)
            TvField("Serveur (ex : http://exemple.com:8080) ou lien M3U", server, { server = it }, keyboardType = KeyboardType.Uri)
            TvField("Utilisateur", user, { user = it })
            TvField("Mot de passe", pass, { pass = it }, password = true, isLast = true)
            error?.let { Text(it, color = Color(0xFFF87171), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp)) }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                GoldButton(if (busy) "Vérification…" else "Enregistrer", Icons.Filled.CheckCircle, selected = true, onClick = {
                    if (busy) return@GoldButton
                    val s = server.trim()
                    when {
                        s.length < 10 -> error = "Indique l'adresse du serveur."
                        else -> {
                            // The error is cleared and busy set before the launch, so the old
                            // message disappears while the request runs.
                            busy = true; error = null
                            scope.launch {
                                // runCatching turns success into null and a failure into its
                                // message, falling back to "connexion impossible"; a blank name is
                                // sent as "Ma playlist".
                                val err = runCatching {
                                    repo.addPlaylist(if (name.trim().isEmpty()) "Ma playlist" else name,
                                        server.trim(), user.trim(), pass.trim())
                                    null
                                }.getOrElse { t -> t.message ?: "connexion impossible" }
                                // busy is reset on both paths; success leaves the screen, and
                                // failure stays on the form with the message shown.
                                busy = false
                                if (err == null) nav.back() else error = err
                            }
                        }
                    }
                })
                // Cancel navigates back without touching the fields or any running request.
                GoldButton("Annuler", onClick = { nav.back() })
            }
        }
    }
}

/**
 * Update button. It calls updater.downloadAndInstall with the offered URL and shows download
 * progress in its label. requester lets the caller decide whether this button takes focus.
 */
@Composable
fun UpdateBox(lic: Cloud.SyncResult, updater: Updater, requester: FocusRequester?) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // progress is read as a fraction: for example 0.437 gives "43 %", because toInt truncates.
    val progress = updater.progress
    // While a download runs the label shows its progress, otherwise the offered version
    val label = if (progress != null) {
        "Téléchargement… ${(progress * 100).toInt()} %"
    } else {
        "Mettre à jour (version ${lic.updateName})"
    }

    GoldButton(
        label = label,
        icon = Icons.Outlined.Refresh,
        focusRequester = requester,
        onClick = {
            scope.launch {
                // The progress callback only logs; the label follows updater.progress instead.
                val result = updater.downloadAndInstall(lic.updateUrl) { percent ->
                    Log.i("PremiumTV", "Update download: ${percent * 100f}%")
                }
                // For Failed and NeedsInstallPermission, the progress is cleared so the label
                // returns to the version text, and a long toast explains what to do.
                // InstallerOpened leaves the progress as it is.
                when (result) {
                    InstallResult.Failed -> {
                        updater.clearProgress()
                        Toast.makeText(
                            context,
                            "Téléchargement échoué, réessaie",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    InstallResult.NeedsInstallPermission -> {
                        updater.clearProgress()
                        Toast.makeText(
                            context,
                            "Autorise l'installation puis relance la mise à jour",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    InstallResult.InstallerOpened -> {}
                }
            }
        }
    )
}

/**
 * First screen after launch: QR and device identifiers for the portal, one status line built from
 * the licence, and one main action button. An update button is added when one is offered.
 */
@Composable
fun StartScreen(repo: Repo, updater: Updater, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }

    val lic = repo.license
    // Remembered without a key, so the QR code is built once while the screen stays in
    // composition.
    val qr = remember { qrCode(repo.cloud.portalLink("playlists")) }

    // On pose le focus sur le bouton principal dès que le panneau est apparu.
    LaunchedEffect(lic?.status, lic?.hasUpdate, repo.syncing) {
        // The effect restarts whenever licence status, update flag or syncing state changes,
        // because those decide which button holds the requester. The delay lets the newly chosen
        // button attach first.
        delay(150)
        focusLater(focus)
    }
    // Licence active : on passe directement à l'accueil.
    LaunchedEffect(lic?.status, repo.syncing) {
        // Leaves for Home only after syncing has finished and the status is "active"; the check
        // runs again whenever either key changes.
        if (!repo.syncing && lic?.status == "active") nav.replace(Screen.Home)
    }

    Box(Modifier.fillMaxSize().goldBackground(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Logo(large = true)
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
                    Text(PORTAL.removePrefix("https://"), color = Gold.main, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    InfoLine("Adresse MAC", repo.cloud.device.mac, true)
                    InfoLine("Clé de l'appareil", repo.cloud.device.key, true)
                    Spacer(Modifier.height(6.dp))

                    // Une seule ligne de statut, selon l'état de la licence.
                    val (status, color) = when {
                        // The order decides the single status line: unknown while syncing, unknown
                        // after sync (with syncError or a hint), active, blocked, usable trial
                        // with date, and otherwise trial ended with the price. The Pair is
                        // destructured into text and colour.
                        lic == null && repo.syncing -> "Connexion au serveur…" to Gold.grey
                        lic == null -> ("Serveur injoignable : ${repo.syncError ?: "vérifie Internet"}") to Color(0xFFF87171)
                        lic.status == "active" -> "✓ Licence à vie activée" to Color(0xFF86EFAC)
                        lic.status == "blocked" -> "Appareil bloqué : contacte le support" to Color(0xFFF87171)
                        repo.usable -> "Essai gratuit jusqu'au ${formatDate(lic.trialUntil)}" to Gold.main
                        else -> "Essai terminé : licence à vie ${lic.price} sur le site" to Color(0xFFF87171)
                    }
                    Text(status, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)

                    // Consigne discrète : pas de playlist = scanner le QR.
                    if (lic != null && repo.usable && repo.playlists.isEmpty()) {
                        // The hint appears only when the licence is known and usable and no
                        // playlist exists.
                        Text("Aucune playlist : scanne le QR code pour en ajouter une.", color = Gold.grey, fontSize = 12.sp)
                    }
                    // Any updater message is shown under the status, whether or not an update
                    // button is visible.
                    updater.message?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(it, color = Color(0xFFFCA5A5), fontSize = 12.sp)
                    }

                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // update is false whenever the licence is unknown, so the update button
                        // never appears without a licence.
                        val update = lic != null && lic.hasUpdate
                        // Encadré de mise à jour (seulement s'il y en a une).
                        if (lic != null && update) UpdateBox(lic, updater, focus)
                        // Exactly one main button is chosen by licence state. When an update
                        // exists, UpdateBox takes the focus requester and the main button is
                        // neither selected nor focused, so the requester stays on one node.
                        if (lic == null) {
                            GoldButton(
                                if (repo.syncing) "Connexion…" else "Réessayer", Icons.Outlined.Refresh,
                                selected = !update,
                                focusRequester = if (update) null else focus,
                            ) { scope.launch { startScreenSync(repo) } }
                        } else if (repo.usable) {
                            // A usable licence allows going on to Home even during a trial.
                            GoldButton("Continuer", null, selected = !update, focusRequester = if (update) null else focus) {
                                nav.replace(Screen.Home)
                            }
                        } else {
                            // The licence is known but not usable (blocked, trial over, or another
                            // status), so the button re-checks payment through syncAndReport.
                            GoldButton(
                                if (repo.syncing) "Vérification…" else "J'ai payé : vérifier",
                                Icons.Outlined.Refresh,
                                selected = !update,
                                focusRequester = if (update) null else focus,
                            ) { scope.launch { syncAndReport(repo, context) } }
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // The 0x99 alpha dims the version text to about 60 % opacity.
            Text("Version $APP_VERSION", color = Color(0x99FFFFFF), fontSize = 11.sp)
        }
    }
}

/**
 * Settings: live stream format, theme, screen margin, update check and data clearing. Each choice
 * button writes the chosen value directly.
 */
@Composable
fun SettingsScreen(repo: Repo, updater: Updater, nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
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
                // The two format buttons work as a toggle: selection follows repo.useHls, and the
                // first one holds focus when the screen opens.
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
                    // THEMES is split into rows of four; for example, 10 themes give rows of 4, 4
                    // and 2. A theme is marked selected by comparing ids.
                    row.forEach { t ->
                        GoldButton(t.label, selected = Gold.theme.id == t.id) {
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
                // The margin choices are shown in one row; 0 is labelled "Aucune" and the others
                // as "p %".
                ScreenMargin.CHOICES.forEach { p ->
                    GoldButton(label = if (p == 0) "Aucune" else "$p %", selected = ScreenMargin.percent == p) {
                        // The margin is applied to ScreenMargin for the current session and also
                        // written to the store.
                        ScreenMargin.percent = p
                        repo.store.screenMargin = p
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("Mise à jour", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Version installée : $APP_VERSION", color = Gold.grey, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // When an update is offered, UpdateBox replaces the search button, with no focus
            // requester so focus stays on the format toggle. Otherwise the search runs
            // settingsSync.
            if (lic != null && lic.hasUpdate) {
                UpdateBox(lic, updater, null)
            } else {
                GoldButton(if (repo.syncing) "Recherche…" else "Rechercher une mise à jour",
                    icon = Icons.Outlined.Refresh) {
                    scope.launch { settingsSync(repo, ctx) }
                }
            }
            // The updater's message is shown below both the update button and the search button.
            updater.message?.let { Text(it, color = Color(0xFFFCA5A5), fontSize = 12.sp) }
            Spacer(Modifier.height(16.dp))
            Text("Données", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The clear actions run on the main thread without confirmation, and a short toast
                // follows each one.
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
            // Repeats the device MAC and key so they can be read from this screen too.
            Text("MAC ${repo.cloud.device.mac} · clé ${repo.cloud.device.key}", color = Gold.grey, fontSize = 12.sp)
            Text("Aucun contenu n'est fourni avec l'application.", color = Gold.grey, fontSize = 12.sp)
        }
    }
}

/** Adaptateur LazyItemScope.(Int). */
private class PlaylistItemContent(
    private val items: List<Playlist>,
    private val repo: Repo,
    private val nav: Nav,
    private val playlists: List<Playlist>,
    private val firstFocus: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : @Composable() ((LazyItemScope, Int) -> Unit) {
    /**
     * Implements the composable function type (LazyItemScope, Int) -> Unit, so the lazy list can
     * call one instance for every index. invoke builds a select box and a delete box for the
     * playlist at that index.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index always comes from items(playlists.size) over the same list, so it stays within
        // range.
        val p = items[index]
        // A row counts as current when its id matches the repo's selected playlist.
        val sel = repo.playlist?.id == p.id
        Row(
            Modifier.padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The select action is remembered per repo, playlist and nav, so recompositions reuse
            // the same instance.
            val selectAction = remember(repo, p, nav) { PlaylistSelectAction(repo, p, nav) }
            // Only the row whose playlist equals the first in the list gets the screen's focus
            // requester; first() cannot throw here, because a row exists only for a non-empty
            // list.
            TvBox(
                selectAction,
                Modifier.weight(1f),
                1f,
                if (p == playlists.first()) firstFocus else null,
                content = PlaylistBoxContent(sel, p)
            )
            Spacer(
                Modifier.width(8.dp)
            )
            // Deletion runs in the screen's coroutine scope. Exceptions are caught and turned into
            // a long toast with the message; success shows a short toast.
            val deleteAction = remember<() -> Unit>(coroutineScope, repo, p, context) {
                {
                    coroutineScope.launch {
                        try {
                            repo.removePlaylist(p)
                            Toast.makeText(context, "Playlist supprimée", Toast.LENGTH_SHORT)
                                .show()
                        } catch (e: Exception) {
                            Toast.makeText(context, "Erreur : ${e.message}", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }
            }
            // Fixed 42 dp square; its drawing comes from the shared deleteBox lambda.
            TvBox(
                deleteAction,
                Modifier.size(42.dp),
                content = PlaylistRowContents.deleteBox
            )
        }
    }
}

/** Case d'une playlist : nom et serveur ; dorée au focus, teintée si c'est la playlist courante. */
private fun PlaylistBoxContent(sel: Boolean, p: Playlist): @Composable BoxScope.(Boolean) -> Unit = { focused ->
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (focused) Gold.main else if (sel) Gold.main.copy(alpha = 0.2f) else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A check icon marks the current playlist and a cloud icon marks the others; the tint
        // turns dark on the gold focused background to keep contrast.
        Icon(
            if (sel) Icons.Outlined.Check else Icons.Outlined.CloudDownload,
            null, tint = if (focused) Color(0xFF111111) else Gold.main, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Column {
            // Name and server are limited to one line each, so long values do not change the row
            // height.
            Text(p.name, color = if (focused) Color(0xFF111111) else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(p.server, color = if (focused) Color(0xFF333333) else Gold.grey, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/** Contenus sans capture de cet écran, créés une seule fois. */
private object PlaylistRowContents {
    /** Bouton de suppression d'une playlist : corbeille, fond rouge au focus. */
    val deleteBox: @Composable BoxScope.(Boolean) -> Unit = { focused ->
        Box(
            Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp))
                .background(if (focused) Gold.red else Color(0x33000000)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon turns white on the red focused background and gold otherwise; it carries a
            // content description for accessibility.
            Icon(Icons.Outlined.Delete, "Supprimer", tint = if (focused) Color.White else Gold.main, modifier = Modifier.size(20.dp))
        }
    }
}
