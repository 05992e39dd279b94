/*
 * Shared Compose building blocks for the app's screens: a list of colour themes, the logo fonts, a
 * themed background, and widgets such as tiles, buttons, list rows, a header, status screens and
 * an update dialog. Every colour is read from `Gold` when a widget composes or draws, so the look
 * follows whatever values `Gold` holds at that moment. `TvBox` is the common focus-and-click
 * wrapper. It tracks focus itself and passes a `focused` flag into its content lambda, and
 * `GoldTile`, `GoldButton`, `ListRow` and the header's back arrow all style themselves from that
 * flag. `UpdateDialog` reads `updater.progress` and `updater.message` and records a refusal in
 * `UpdatePrompt.dismissedCode`.
 */
package eu.lanranor.premiumtv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * `Color(Long)` reads the value as packed ARGB with alpha in the top byte, so every `0xFF…`
 * literal passed through here is fully opaque.
 */
private fun hexColor(hex: Long): Color = Color(hex)

// --- Thèmes de couleurs proposés ------------------------------------------
val THEMES = listOf(
    AppTheme("or_royal", "Or Royal",
        hexColor(0xFFE8C15A), hexColor(0xFFF7DD8A), hexColor(0xFFB8913A), hexColor(0xFFA87B1F),
        hexColor(0xFF26221A), hexColor(0xFF15130F), hexColor(0xFF4A3510), hexColor(0xFF6B4E12),
        hexColor(0xFF120F08)),
    AppTheme("saphir", "Nuit Saphir",
        hexColor(0xFF7DD3FC), hexColor(0xFFBAE6FD), hexColor(0xFF3B82F6), hexColor(0xFF1D4ED8),
        hexColor(0xFF1E3A8A), hexColor(0xFF0B1530), hexColor(0xFF1E3A8A), hexColor(0xFF0E7490),
        hexColor(0xFF050B1A),
        hexColor(0xFF172554)),  // lueur centrale bleutée
    AppTheme("amethyste", "Améthyste",
        hexColor(0xFFE879F9), hexColor(0xFFF5D0FE), hexColor(0xFFA855F7), hexColor(0xFF7E22CE),
        hexColor(0xFF4C1D95), hexColor(0xFF1E0B3B), hexColor(0xFF6D28D9), hexColor(0xFFBE185D),
        hexColor(0xFF0D0618), hexColor(0xFF3B0764)),
    AppTheme("rubis", "Rubis & Or rose",
        hexColor(0xFFF4B8A8), hexColor(0xFFFCD5C8), hexColor(0xFFC76B5A), hexColor(0xFFB45F4B),
        hexColor(0xFF5C0F1C), hexColor(0xFF25060C), hexColor(0xFF9F1239), hexColor(0xFF7C2D12),
        hexColor(0xFF12060A)),
    AppTheme("emeraude", "Émeraude & Or",
        hexColor(0xFFE8C15A), hexColor(0xFFF7DD8A), hexColor(0xFFB8913A), hexColor(0xFFA87B1F),
        hexColor(0xFF064E3B), hexColor(0xFF02201A), hexColor(0xFF065F46), hexColor(0xFFA16207),
        hexColor(0xFF04120C), hexColor(0xFF022C22)),
    AppTheme("aurore", "Aurore boréale",
        hexColor(0xFF5EEAD4), hexColor(0xFFCCFBF1), hexColor(0xFF14B8A6), hexColor(0xFF0F766E),
        hexColor(0xFF0F2F3A), hexColor(0xFF0A1428), hexColor(0xFF0D9488), hexColor(0xFF7C3AED),
        hexColor(0xFF020617), hexColor(0xFF14532D)),
    AppTheme("sunset", "Coucher de soleil",
        hexColor(0xFFFDBA74), hexColor(0xFFFED7AA), hexColor(0xFFF97316), hexColor(0xFFC2410C),
        hexColor(0xFF7A2414), hexColor(0xFF3A0B22), hexColor(0xFFEA580C), hexColor(0xFFDB2777),
        hexColor(0xFF1A0B12), hexColor(0xFF7C2D12)),
    AppTheme("platine", "Platine",
        hexColor(0xFFE5E7EB), hexColor(0xFFFFFFFF), hexColor(0xFF9CA3AF), hexColor(0xFF6B7280),
        hexColor(0xFF2B2F36), hexColor(0xFF16181C), hexColor(0xFF475569), hexColor(0xFF64748B),
        hexColor(0xFF0E0F12), hexColor(0xFF1E293B)),
    AppTheme("or", "Or & Noir",
        hexColor(0xFFE8C15A), hexColor(0xFFF5D77A), hexColor(0xFFB8913A), hexColor(0xFFB8860B),
        hexColor(0xFF26221A), hexColor(0xFF15130F), hexColor(0xFF3A2A0A), hexColor(0xFF5C4410)),
    AppTheme("bleu", "Bleu nuit",
        hexColor(0xFF38BDF8), hexColor(0xFF7DD3FC), hexColor(0xFF1D6FA5), hexColor(0xFF1D4ED8),
        hexColor(0xFF13243D), hexColor(0xFF0B1626), hexColor(0xFF0E3A6E), hexColor(0xFF0E7490)),
    AppTheme("violet", "Violet néon",
        hexColor(0xFFC084FC), hexColor(0xFFE9D5FF), hexColor(0xFF7E22CE), hexColor(0xFF6D28D9),
        hexColor(0xFF241838), hexColor(0xFF140D22), hexColor(0xFF4C1D95), hexColor(0xFFBE185D)),
    AppTheme("rouge", "Rouge cinéma",
        hexColor(0xFFF87171), hexColor(0xFFFCA5A5), hexColor(0xFFB91C1C), hexColor(0xFF991B1B),
        hexColor(0xFF2A1414), hexColor(0xFF170B0B), hexColor(0xFF5A0F14), hexColor(0xFF7C2D12)),
    AppTheme("vert", "Vert émeraude",
        hexColor(0xFF34D399), hexColor(0xFF6EE7B7), hexColor(0xFF0F8A63), hexColor(0xFF047857),
        hexColor(0xFF132620), hexColor(0xFF0A1612), hexColor(0xFF064E3B), hexColor(0xFF365314)),
)

// Polices du logo : « Premium » (Chorus) et « TV » (Adventor).
val ScriptFont = FontFamily(Font(R.font.chorus))
/**
 * Registering the file under `FontWeight.Bold` lets the `FontWeight.Bold` request in `Logo` match
 * this face directly instead of emboldening a regular one.
 */
val TitleFont = FontFamily(Font(R.font.adventor_bold, weight = FontWeight.Bold))

/// Fond d'ambiance : dégradé linéaire du thème, surmonté de lueurs radiales.
fun Modifier.goldBackground(): Modifier = drawBehind {
    // The diagonal base gradient is drawn first so the glows paint over it. Each later `drawRect`
    // covers the whole area, but its radial brush fades to transparent at the radius, so only a
    // disc is tinted.
    drawRect(brush = Brush.linearGradient(listOf(Gold.base, hexColor(0xFF050505)),
        start = Offset.Zero, end = Offset(size.width, size.height)))
    // « Chatoyant » : lueurs colorées floues vers le centre, dans les couleurs du thème.
    // 3e lueur vive (si le thème en définit une : saphir, sunset…).
    Gold.glow3?.let {
        // This glow is drawn only when `glow3` is non-null, and before `glow1` and `glow2` so
        // those overlap it. On a 1920×1080 surface its centre is (1056, 540) with a radius of
        // 806.4 px.
        drawRect(brush = Brush.radialGradient(listOf(it, Color.Transparent),
            center = Offset(size.width * 0.55f, size.height * 0.5f),
            radius = size.width * 0.42f))
    }
    // This is the upper-left glow. On 1920×1080 it is centred at (384, 270) with a radius of 864
    // px. Every radius is a fraction of the width only, so a tall surface gets comparatively small
    // glows vertically.
    drawRect(brush = Brush.radialGradient(listOf(Gold.glow1, Color.Transparent),
        center = Offset(size.width * 0.2f, size.height * 0.25f), radius = size.width * 0.45f))
    // This is the lower-right glow. On 1920×1080 it is centred at (1536, 864) with a radius of 960
    // px.
    drawRect(brush = Brush.radialGradient(listOf(Gold.glow2, Color.Transparent),
        center = Offset(size.width * 0.8f, size.height * 0.8f), radius = size.width * 0.5f))
}

/// Zoom au focus pour la télécommande (TV D-pad) — et clic tactile sur mobile.
/// `onFocus` est appelé quand l'élément prend le focus (télé).
@Composable
fun TvBox(onClick: () -> Unit, modifier: Modifier = Modifier, scale: Float = 1.04f,
          requester: FocusRequester? = null, onFocus: () -> Unit = {},
          content: @Composable BoxScope.(focused: Boolean) -> Unit) {
    // The focus flag is changed only by `onFocusChanged` below, and it drives both the zoom and
    // the value handed to `content`.
    var focused by remember { mutableStateOf(false) }
    // The scale animates between 1f and `scale`. With the default 1.04, a 200 dp tile is drawn at
    // 208 dp. Because this is a `graphicsLayer` scale, layout is unchanged, neighbours do not
    // move, and the enlarged box may overlap them.
    val s by animateFloatAsState(if (focused) scale else 1f, label = "scale")
    // With this remembered source and `indication = null`, clicks show no ripple or pressed
    // overlay, so focus is shown only by the zoom and by how `content` reacts to `focused`.
    val src = remember { MutableInteractionSource() }
    // `onFocusChanged` sits before `clickable` because it reports the focus of the focus target
    // `clickable` adds further down the chain, and `focusRequester` is placed ahead of it for the
    // same reason. The inequality check means `onFocus` runs once per gain of focus, not on every
    // repeated focus callback.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = s; scaleY = s }
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { if (it.isFocused != focused) { focused = it.isFocused; if (it.isFocused) onFocus() } }
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) { content(focused) }
}

/// Tuile dorée (carré ou paysage).
@Composable
fun GoldTile(label: String, icon: ImageVector, width: Dp, height: Dp,
             iconSize: Dp = 36.dp, fontSize: androidx.compose.ui.unit.TextUnit = 14.sp,
             requester: FocusRequester? = null, onClick: () -> Unit) {
    // The same shape clips the gradient and draws the border, so both corners line up.
    val shape = RoundedCornerShape(6.dp)
    // The tile has a fixed size. When focused it gets a 3 dp light border plus the default 1.04
    // zoom, otherwise a 1 dp dark border.
    TvBox(onClick = onClick, modifier = Modifier.size(width, height),
        requester = requester) { focused ->
        Column(
            modifier = Modifier.fillMaxSize().clip(shape)
                .background(Brush.linearGradient(listOf(Gold.tile1, Gold.tile2)))
                .border(if (focused) 3.dp else 1.dp,
                    if (focused) Gold.light else Gold.dark, shape)
                .padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The icon is decorative (null description), because the label below carries the text.
            Icon(icon, null, tint = Gold.main, modifier = Modifier.size(iconSize))
            Spacer(Modifier.height(8.dp))
            // Long labels wrap and stay centred, since no line limit is set.
            Text(label, color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
    }
}

/// Bouton doré (ghost si non-focus, plein si focus).
@Composable
fun GoldButton(label: String, icon: ImageVector? = null, modifier: Modifier = Modifier,
               selected: Boolean = false, fillWidth: Boolean = false,
               focusRequester: FocusRequester? = null, onClick: () -> Unit) {
    // A small 4 dp corner radius is used for buttons, against 6 dp for tiles.
    val shape = RoundedCornerShape(4.dp)
    // `selected` makes the button look focused permanently. Being focused or selected fills it
    // with `Gold.main`; otherwise it stays a translucent ghost with a gold outline.
    TvBox(onClick = onClick, modifier = modifier, requester = focusRequester) { focused ->
        Row(
            modifier = Modifier.then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                .clip(shape)
                .background(if (focused || selected) Gold.main else Color(0x33000000))
                .border(1.dp, Gold.main, shape)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dark text is used on the filled gold state and white on the ghost state. The icon
            // below reuses `fg` when filled but keeps `Gold.main` on the ghost.
            val fg = if (focused || selected) Color(0xFF111111) else Color.White
            // The 10 dp gap is emitted only with an icon, so a text-only button has no leading
            // space.
            icon?.let { Icon(it, null, tint = if (focused || selected) fg else Gold.main,
                modifier = Modifier.size(20.dp)); Spacer(Modifier.width(10.dp)) }
            Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/// Logo PREMIUM TV (badge + "Premium" script + "TV" gras).
@Composable
fun Logo(large: Boolean) {
    // `large` switches every dimension together, for example a 72 dp badge with 54 sp "Premium"
    // for the splash, against 30 dp with 22 sp in the header.
    val badge = if (large) 72.dp else 30.dp
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The badge is decorative, so it has no content description.
        Image(painterResource(R.drawable.logo_badge), null, modifier = Modifier.size(badge))
        Spacer(Modifier.width(if (large) 16.dp else 8.dp))
        Text("Premium", color = Gold.main, fontSize = if (large) 54.sp else 22.sp,
            fontFamily = ScriptFont)
        Spacer(Modifier.width(if (large) 12.dp else 5.dp))
        Text("TV", color = Color.White, fontSize = if (large) 34.sp else 15.sp,
            fontWeight = FontWeight.Bold, fontFamily = TitleFont, letterSpacing = if (large) 4.sp else 1.sp)
    }
}

/**
 * Shows the current time as 24-hour "HH:mm" in the French locale, for example 14:05.
 */
@Composable
fun Clock(fontSize: androidx.compose.ui.unit.TextUnit = 16.sp) {
    // `now` is state, so each new `Date` assigned by the loop recomposes the text.
    var now by remember { mutableStateOf(Date()) }
    // The loop starts once when `Clock` enters composition and is cancelled when it leaves. It
    // refreshes every 10 seconds, so a new minute can appear up to 10 seconds late.
    LaunchedEffect(Unit) { while (true) { now = Date(); delay(10_000) } }
    val fmt = SimpleDateFormat("HH:mm", Locale.FRANCE)
    Text(fmt.format(now), color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold)
}

/// Barre d'en-tête fixe : ‹ retour · logo · titre  …  [options] recherche horloge.
@Composable
fun Header(
    title: String,
    onBack: () -> Unit,
    searchValue: String? = null,          // null = pas de champ de recherche
    onSearchChange: (String) -> Unit = {},
    searchHint: String = "Rechercher…",
    actions: @Composable RowScope.() -> Unit = {}   // contrôles spécifiques à l'écran
) {
    // `padding(top = 12.dp)` comes before `height(62.dp)`, so the row occupies 74 dp in total,
    // with 62 dp for content and 40 dp of side margins inside that.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(62.dp).padding(horizontal = 40.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Flèche retour arrondie
        TvBox(onClick = onBack, modifier = Modifier.size(36.dp)) {
            // `it` is the `focused` flag from `TvBox`. The circle fills with gold and the arrow
            // turns dark when focused.
            Box(Modifier.fillMaxSize().clip(CircleShape)
                .background(if (it) Gold.main else Color(0x40271E0E))
                .border(1.dp, Gold.dark, CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.ArrowBack, null,
                    tint = if (it) Color(0xFF0A0907) else Gold.main, modifier = Modifier.size(20.dp))
            }
        }
        Spacer(Modifier.width(14.dp))
        Logo(false)
        // An empty title shows nothing, not a stray separator.
        if (title.isNotEmpty()) {
            // The title is prefixed with a spaced middle dot so it reads as a continuation of the
            // logo.
            Text("  ·  $title", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(20.dp))
        // Screen-specific controls come right after the logo and title, on the left side, ahead of
        // the flexible spacer.
        actions()

        // The weighted spacer takes all remaining width, pushing the search field and clock
        // against the right margin.
        Spacer(Modifier.weight(1f))
        // Null hides the search field entirely, while an empty string shows it with the hint.
        if (searchValue != null) {
            SearchField(searchValue, onSearchChange, searchHint)
            Spacer(Modifier.width(18.dp))
        }
        Clock()
    }
    // The divider is emitted as a sibling of the row, not inside it, so `Header` produces two
    // children. It only appears underneath when the caller places `Header` in a `Column`.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Gold.line))
}

/**
 * The default modifier carries the 240×56 dp size. A caller passing its own modifier replaces
 * those sizes rather than adding to them.
 */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier.width(240.dp).height(56.dp)) {
    val shape = RoundedCornerShape(26.dp)
    // The field is controlled: typed characters appear only after the caller feeds the string from
    // `onChange` back in as `value`.
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true, shape = shape,
        modifier = modifier,
        placeholder = { Text(hint, color = Gold.grey, fontSize = 13.sp) },
        leadingIcon = { Icon(Icons.Filled.Search, null, tint = Gold.grey, modifier = Modifier.size(18.dp)) },
        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            cursorColor = Gold.main,
            focusedBorderColor = Gold.light, unfocusedBorderColor = Gold.dark
        )
    )
}

/**
 * Centres a gold spinner above `text` in all the space the caller gives it.
 */
@Composable
fun Loading(text: String = "Chargement…") {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Gold.main); Spacer(Modifier.height(12.dp))
            Text(text, color = Color.White, fontSize = 15.sp)
        }
    }
}

/**
 * The message is shown after "Erreur : ", followed by fixed advice telling the user to reload from
 * the home screen.
 */
@Composable
fun ErrorMessage(message: String) {
    Box(Modifier.fillMaxSize().padding(30.dp), contentAlignment = Alignment.Center) {
        Text(
            "Erreur : $message\n\nVérifie ta connexion ou la playlist, puis utilise « Recharger » sur l'accueil.",
            color = Color(0xFFF87171), fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

// Panneau doré
fun Modifier.goldPanel(shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(10.dp)): Modifier =
    this.clip(shape).background(Gold.panel).border(1.dp, Gold.line, shape)

/**
 * The title is upper-cased with French locale rules.
 */
@Composable
fun PanelTitle(text: String) {
    Text(text.uppercase(Locale.FRANCE), modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = Gold.main, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    // The faint divider is a sibling of the title text, so the caller must stack `PanelTitle` in a
    // `Column` for it to sit underneath.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Gold.dark.copy(alpha = 0.2f)))
}

/// Ligne de liste. Fond doré translucide si sélectionnée, doré plein si focus.
@Composable
fun ListRow(name: String, count: String = "", selected: Boolean = false,
            focusRequester: FocusRequester? = null, onFocus: () -> Unit = {}, onClick: () -> Unit) {
    // `scale = 1.0f` turns off the zoom, so rows in a list never overlap their neighbours. Focus
    // is shown by the background instead, and `onFocus` is passed straight through to `TvBox`.
    TvBox(onClick = onClick, modifier = Modifier.fillMaxWidth(),
        scale = 1.0f, requester = focusRequester, onFocus = onFocus) { focused ->
        Row(
            modifier = Modifier.fillMaxWidth().height(36.dp)
                .padding(horizontal = 4.dp, vertical = 2.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(when {
                    // `focused` is checked before `selected`, so a row that is both shows the
                    // solid gold focus style.
                    focused -> Gold.main
                    selected -> Gold.main.copy(alpha = 0.2f)
                    else -> Color.Transparent
                })
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 3 dp accent bar marks a selected row only while it is not focused. The solid
            // focus background already sets it apart.
            if (selected && !focused) {
                Box(Modifier.width(3.dp).height(20.dp).background(Gold.main))
                Spacer(Modifier.width(8.dp))
            }
            // `weight(1f)` lets the name take all width left after the count, keeping the count
            // flush right, and a long name is cut to one line.
            Text(name, color = if (focused) Color(0xFF111111) else Color.White,
                fontSize = 13.sp, fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1, modifier = Modifier.weight(1f))
            // An empty `count` omits the second text completely.
            if (count.isNotEmpty()) {
                Text(count, color = if (focused) Color(0xFF333333) else Color(0xFF999999), fontSize = 11.sp)
            }
        }
    }
}

// --- Écran de démarrage en or (splash au lancement) --------------------------
@Composable
fun SplashScreen() {
    // The splash uses the themed `goldBackground` behind a centred column.
    Box(Modifier.fillMaxSize().goldBackground(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Logo(large = true)
            Spacer(Modifier.height(36.dp))
            CircularProgressIndicator(color = Gold.main, strokeWidth = 3.dp,
                modifier = Modifier.size(34.dp))
            Spacer(Modifier.height(12.dp))
            Text("Chargement…", color = Gold.grey, fontSize = 13.sp)
        }
        // The version label is aligned to the bottom of the outer `Box`, independent of the
        // centred column.
        Text("Version $APP_VERSION",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 22.dp),
            color = Color(0x88FFFFFF), fontSize = 11.sp)
    }
}

// --- Bannière : mise à jour disponible --------------------------------------
@Composable
fun UpdateDialog(lic: Cloud.SyncResult, updater: Updater, onInstall: () -> Unit) {
    // This requester is attached to the "Mettre à jour maintenant" button, so the remote's D-pad
    // starts there.
    val focus = remember { FocusRequester() }
    // The effect runs once when the dialog first composes.
    LaunchedEffect(Unit) {
        // The short wait gives the dialog window time to compose its content and attach the
        // requester before focus is requested.
        delay(150)
        // `requestFocus` throws `IllegalStateException` when the requester is not attached yet.
        // The exception is swallowed, in which case the dialog simply opens without initial focus.
        try { focus.requestFocus() } catch (_: IllegalStateException) {}
    }
    // Tout écart (retour, « Plus tard ») mémorise la version pour ne pas la reproposer.
    Dialog(onDismissRequest = { UpdatePrompt.dismissedCode = lic.updateCode }) {
        // One shape clips, fills and borders the card so all three share the 14 dp corners.
        val shape = RoundedCornerShape(14.dp)
        Column(
            modifier = Modifier.width(460.dp).clip(shape)
                .background(Brush.linearGradient(listOf(Gold.tile1, hexColor(0xFF0B0B0B))))
                .border(2.dp, Gold.main, shape)
                .padding(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.logo_badge), null, modifier = Modifier.size(64.dp))
            Spacer(Modifier.height(12.dp))
            Text("Nouvelle version disponible", color = Gold.main,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // The text shows the offered `updateName` next to the installed `APP_VERSION`.
            Text("PREMIUM TV ${lic.updateName} est prête " +
                    "(tu as la $APP_VERSION).\n" +
                    "Tes playlists, favoris et réglages sont conservés.",
                color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center)

            // A non-null `progress` switches the dialog into downloading mode: the bar and
            // percentage appear and the main button label changes.
            val prog = updater.progress
            if (prog != null) {
                Spacer(Modifier.height(14.dp))
                Box(Modifier.width(300.dp).height(6.dp).clip(RoundedCornerShape(3.dp))
                    .background(Color(0x44FFFFFF))) {
                    // The fraction is clamped to 0..1 before sizing the bar. For example, 0.42
                    // fills 126 dp of the 300 dp track and reads "42 %". `toInt` truncates, so
                    // 0.999 still shows 99 %.
                    Box(Modifier.fillMaxWidth(prog.coerceIn(0f, 1f)).height(6.dp)
                        .background(Gold.main))
                }
                Text("Téléchargement… ${(prog * 100).toInt()} %",
                    color = Gold.grey, fontSize = 12.sp)
            }
            // A non-null `message` is shown in red under the progress area.
            updater.message?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Color(0xFFFCA5A5), fontSize = 12.sp, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(18.dp))
            // The two buttons sit side by side with a 12 dp gap, the install button first.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The install button always looks filled because of `selected = true`. During a
                // download only its label changes: it still calls `onInstall` when pressed.
                GoldButton(if (prog != null) "Téléchargement…" else "Mettre à jour maintenant",
                    selected = true, focusRequester = focus, onClick = onInstall)
                // "Plus tard" records the same code as the dismiss request. The dialog keeps no
                // visibility state of its own, so it closes only when the caller stops composing
                // it.
                GoldButton("Plus tard") { UpdatePrompt.dismissedCode = lic.updateCode }
            }
        }
    }
}
