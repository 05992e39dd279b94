/*
 * Renders the full-screen live-channel and on-demand playback screens. Both draw a shared
 * PlayerHolder through VideoSurface, with an overlay on top that hides itself after a period
 * without input. A LaunchedEffect keyed on the current channel or item asks Repo for a URL and
 * starts playback only when the player is not already on that URL. Remote keys are caught by
 * onPreviewKeyEvent on a focusable root Box, and every key press updates the timestamp that the
 * auto-hide effect is keyed on. The live screen adds channel switching, guide entries and
 * favorites, while the VOD screen resumes from a stored position and stores it again on dispose.
 */
package eu.lanranor.premiumtv

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Drawn behind both bottom panels, going from clear to nearly opaque toward the bottom edge.
 */
private val bottomShade = Brush.verticalGradient(listOf(Color.Transparent, Color(0xEE000000), Color(0xF5000000)))
/**
 * Drawn behind both top bars, fading from dark at the top edge to clear.
 */
private val topShade = Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent))

/**
 * Both screens call this after a short delay. A requester that is still unattached just leaves
 * focus where it was, with no retry and no crash.
 */
private fun tryFocus(r: FocusRequester) {
    // requestFocus échoue si le FocusRequester n'est pas encore attaché
    try {
        r.requestFocus()
    } catch (e: IllegalStateException) {
    }
}

/**
 * Round 42dp control built on TvBox. When the lambda's f flag or filled is true, it gets a solid
 * Gold.main fill and a dark icon. When f alone is true, the border is 2dp white instead of 1dp
 * gold. The optional requester lets a caller move focus onto the button, as the live screen does
 * with its play/pause button.
 */
@Composable
fun RoundButton(icon: ImageVector, requester: FocusRequester? = null, filled: Boolean = false, onClick: () -> Unit) {
    TvBox(onClick, Modifier.size(42.dp), scale = 1.12f, requester = requester) { f ->
        Box(
            Modifier.fillMaxSize().clip(CircleShape)
                .background(if (f || filled) Gold.main else Color(0x88000000))
                .border(if (f) 2.dp else 1.dp, if (f) Color.White else Gold.main, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription gives the icon no accessibility label.
            Icon(
                icon, null, Modifier.size(22.dp),
                tint = if (f || filled) Color(0xFF111111) else Gold.main
            )
        }
    }
}

// ================= LIVE PLAYER =================
@Composable
fun LivePlayerScreen(repo: Repo, player: PlayerHolder, nav: Nav, channels: List<Item>, initialIndex: Int) {
    // Plays channels[idx] and switches between channels in place, so the list and the starting
    // position are fixed for the screen's lifetime.
    val ctx = LocalContext.current
    // Clamps the start index into the list, for example initialIndex 12 with 10 channels gives 9.
    // With an empty list the upper bound is raised from -1 to 0, because coerceIn(0, -1) would
    // throw.
    var idx by remember { mutableIntStateOf(initialIndex.coerceIn(0, (channels.size - 1).coerceAtLeast(0))) }
    // An empty list, or an idx outside a shorter list, gives null, and the screen then composes
    // nothing.
    val channel = channels.getOrNull(idx) ?: return
    var overlay by remember { mutableStateOf(true) }
    // Serves only as a key for the auto-hide effect, so every change restarts the 6 s wait.
    var lastInteract by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var epg by remember { mutableStateOf<List<EpgEntry>>(emptyList()) }
    // root takes keys while the overlay is hidden. ok is attached to the play/pause button so
    // focus can land there when the overlay shows.
    val root = remember { FocusRequester() }
    val ok = remember { FocusRequester() }

    // Wraps in both directions. Adding size before the modulo keeps the result non-negative: idx 0
    // with 10 channels and dir -1 gives (0-1+10)%10 = 9, and idx 9 with dir 1 gives 0. This only
    // holds for |dir| up to size, which the ±1 calls meet.
    fun next(dir: Int) {
        // Avoids a modulo by zero.
        if (channels.isEmpty()) return
        idx = (idx + dir + channels.size) % channels.size
    }

    // A new idx yields a new channel, which cancels this block for the old one (including a
    // pending guide lookup) and runs it again.
    LaunchedEffect(channel) {
        val url = repo.url(channel)
        // When the URL is unchanged, the current stream keeps running instead of being restarted.
        if (player.currentUrl != url) player.play(url)
        // Each channel change shows the overlay and restarts its timer.
        overlay = true; lastInteract = System.currentTimeMillis()
        // Cleared before the lookup so the old channel's entries are not shown next to the new
        // channel's name.
        epg = emptyList()
        epg = repo.epg(channel.id)
    }
    // auto-hide overlay après 6 s sans interaction
    LaunchedEffect(overlay, lastInteract) {
        // A key press changes lastInteract, which cancels this delay and starts a fresh 6 s wait.
        // When overlay is false, nothing waits.
        if (overlay) { delay(6000); overlay = false }
    }
    // focus: boutons si visible, sinon le root capte les touches
    LaunchedEffect(overlay) {
        // Gives the overlay buttons time to compose and attach ok before the request. If ok is
        // still unattached, tryFocus gives up quietly.
        delay(80)
        tryFocus(if (overlay) ok else root)
    }
    // The first Back press only hides the overlay, and a second one leaves the screen.
    BackHandler {
        if (overlay) overlay = false else nav.back()
    }

    // The preview handler runs before focused children, so Up and Down switch channels even while
    // a button holds focus. Only KeyDown is acted on, so each press counts once and returning true
    // consumes it.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Any key-down, including keys not handled below, counts as interaction and keeps
                // the overlay up.
                lastInteract = System.currentTimeMillis()
                when (e.key) {
                    // Up and Down do the same as ChannelUp and ChannelDown.
                    Key.DirectionUp -> { next(1); true }
                    Key.DirectionDown -> { next(-1); true }
                    Key.ChannelUp -> { next(1); true }
                    Key.ChannelDown -> { next(-1); true }
                    // OK is consumed only to reveal a hidden overlay. While the overlay is shown
                    // it returns false, so the focused RoundButton receives the key and performs
                    // its click.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        if (!overlay) { overlay = true; true } else false
                    }
                    Key.MediaPlayPause -> { player.togglePause(); true }
                    else -> false
                }
            }
            .focusRequester(root).focusable()
    ) {
        // Drawn first so the error text, overlay and spinner all sit on top of the video.
        VideoSurface(player, Modifier.fillMaxSize())

        // erreur
        player.error?.let {
            // Adds a hint telling the user to pick the other stream format in settings.
            Text(
                "$it\nEssaie l'autre format (TS / HLS) dans Paramètres.",
                Modifier.align(Alignment.Center)
                    .background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(16.dp),
                color = Color(0xFFF87171), fontSize = 15.sp, textAlign = TextAlign.Center
            )
        }

        if (overlay) {
            // Haut : logo + heure
            Row(
                Modifier.fillMaxWidth().background(topShade).padding(horizontal = 30.dp, vertical = 18.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                Logo(false)
                Spacer(Modifier.weight(1f))
                Clock(18.sp)
            }

            // Destructured into a nullable entry shown as now playing and a list whose first
            // element is shown as the next programme.
            val (nowE, nextList) = currentAndNext(epg)
            // Bas : infos chaîne + EPG + progression + boutons
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(bottomShade)
                    .padding(start = 40.dp, top = 50.dp, end = 40.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${channel.num}", color = Gold.main, fontSize = 30.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(16.dp))
                    ChannelLogo(channel, 64.dp, 48.dp)
                    Spacer(Modifier.width(16.dp))
                    // weight(1f) gives the name column all remaining width, which keeps the fixed
                    // 320dp guide column at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            channel.name, color = Color.White, fontSize = 22.sp,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            "EN DIRECT", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.background(Gold.red, RoundedCornerShape(3.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                        // Checked on each recomposition against repo.favorites. The star button
                        // below uses the same test.
                        if (channel.key in repo.favorites) {
                            Text(
                                "★ FAVORI", color = Color(0xFF111111), fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.background(Gold.main, RoundedCornerShape(3.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End,
                        modifier = Modifier.width(320.dp)
                    ) {
                        // Fallback text when no current entry exists.
                        Text(
                            nowE?.title ?: "Pas de guide TV", color = Color.White, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        // Only the first following entry is shown. Nothing is drawn when the list
                        // is empty.
                        val follow = nextList.firstOrNull()
                        if (follow != null) {
                            Text(
                                "Ensuite ${formatHour(follow.start)} · ${follow.title}",
                                color = Color(0xFFBBBBBB), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // The progress bar and its start and end times appear only when there is a current
                // entry.
                nowE?.let {
                    Spacer(Modifier.height(12.dp))
                    // Divided by 1000 to compare in seconds with start and end.
                    val now = System.currentTimeMillis() / 1000
                    // coerceAtLeast(1) avoids dividing by zero when start equals end. For example,
                    // start 1000, end 4600 and now 2800 give 1800/3600 = 0.5. The value is not
                    // clamped here, so a clock outside the entry passes below 0 or above 1.
                    val frac = (now - it.start).toFloat() / (it.end - it.start).coerceAtLeast(1)
                    ProgressLine(frac, 5.dp)
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Text(formatHour(it.start), color = Color(0xFFCCCCCC), fontSize = 11.sp)
                        Spacer(Modifier.weight(1f))
                        Text(formatHour(it.end), color = Color(0xFFCCCCCC), fontSize = 11.sp)
                    }
                }

                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Previous and next buttons use the same wrap-around as the Down and Up keys.
                    RoundButton(Icons.Filled.SkipPrevious) { next(-1) }
                    // Carries ok, so this button receives focus each time the overlay appears.
                    RoundButton(
                        if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        ok
                    ) { player.togglePause() }
                    RoundButton(Icons.Filled.SkipNext) { next(1) }
                    RoundButton(
                        if (channel.key in repo.favorites) Icons.Filled.Star else Icons.Outlined.StarBorder
                    ) {
                        // The returned flag selects the message: true means the channel was added.
                        val fav = repo.toggleFavorite(channel)
                        Toast.makeText(ctx, if (fav) "Ajoutée aux favoris" else "Retirée des favoris", Toast.LENGTH_SHORT).show()
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "▲ ▼ : changer de chaîne  ·  OK : afficher le bandeau  ·  Retour : masquer / quitter",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0xFF888888), fontSize = 10.sp
                )
            }
        }

        // Hidden while an error is shown, so the spinner never covers the message.
        if (player.isBuffering && player.error == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Gold.main)
        }
    }
}

// ================= VOD PLAYER =================
@Composable
fun VodPlayerScreen(repo: Repo, player: PlayerHolder, nav: Nav, item: Item, title: String) {
    // Plays a single item with seek, pause, resume from a stored position, and a polled progress
    // bar.
    val ctx = LocalContext.current
    var overlay by remember { mutableStateOf(true) }
    var lastInteract by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val focus = remember { FocusRequester() }
    // Copies of the player's position and duration in ms, refreshed by the polling loop below so
    // the overlay recomposes.
    var pos by remember { mutableLongStateOf(0L) }
    var dur by remember { mutableLongStateOf(0L) }

    LaunchedEffect(item) {
        val url = repo.url(item)
        if (player.currentUrl != url) {
            // The stored position is read only when a new URL starts. The toast appears only when
            // there is something to resume, that is a value above 0.
            val resume = repo.position(item)
            player.play(url, resume)
            if (resume > 0) Toast.makeText(ctx, "Reprise à ${formatDuration(resume)}", Toast.LENGTH_SHORT).show()
        }
    }
    // boucle de mise à jour + focus initial
    LaunchedEffect(Unit) {
        // Focus goes to the root after 100 ms. The loop then polls every 500 ms until the screen
        // leaves composition, which cancels it at the delay.
        delay(100); tryFocus(focus)
        while (true) { pos = player.positionMs(); dur = player.durationMs(); delay(500) }
    }
    LaunchedEffect(overlay, lastInteract, player.isPlaying) {
        // The overlay hides after 5 s only while playing. Pausing keeps it visible, and because
        // isPlaying is a key, resuming starts a new wait.
        if (overlay && player.isPlaying) { delay(5000); overlay = false }
    }
    // mémorise la position à chaque changement de film / fermeture
    DisposableEffect(item) {
        // Reads the player's position and duration at the moment of disposal, whether that is
        // caused by a new item or by leaving the screen.
        onDispose { repo.savePosition(item, player.positionMs(), player.durationMs()) }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                lastInteract = System.currentTimeMillis()
                // Back is not handled here and falls to else, so it is left unconsumed for outer
                // handlers.
                when (e.key) {
                    // All of these keys toggle pause and also show the overlay.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.MediaPlayPause, Key.Spacebar -> { player.togglePause(); overlay = true; true }
                    // Back 10 s and forward 30 s, in ms, which matches the hint text below.
                    Key.DirectionLeft, Key.MediaRewind -> { player.seekBy(-10_000); overlay = true; true }
                    Key.DirectionRight, Key.MediaFastForward -> { player.seekBy(30_000); overlay = true; true }
                    // Up and Down only reveal the overlay.
                    Key.DirectionUp, Key.DirectionDown -> { overlay = true; true }
                    else -> false
                }
            }
            .focusRequester(focus).focusable()
    ) {
        VideoSurface(player, Modifier.fillMaxSize())
        // Shown without the format hint the live screen adds.
        player.error?.let {
            Text(it, Modifier.align(Alignment.Center)
                .background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(16.dp),
                color = Color(0xFFF87171), fontSize = 15.sp, textAlign = TextAlign.Center)
        }
        if (overlay) {
            Row(
                Modifier.fillMaxWidth().background(topShade).padding(horizontal = 30.dp, vertical = 18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Logo(false)
                Spacer(Modifier.width(16.dp))
                Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Clock(18.sp)
            }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(bottomShade).padding(start = 40.dp, top = 50.dp, end = 40.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // For example, pos 30 000 with dur 120 000 gives 0.25. While the duration is still
                // 0, the bar stays empty.
                val frac = if (dur > 0) pos.toFloat() / dur else 0f
                ProgressLine(frac, 5.dp)
                Row(Modifier.fillMaxWidth().padding(top = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(formatDuration(pos), color = Color(0xFFCCCCCC), fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    // Shows "--:--" until a positive duration is known.
                    Text(if (dur > 0) formatDuration(dur) else "--:--", color = Color(0xFFCCCCCC), fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // This is a status icon only: it is not focusable, and OK reaches the player
                    // through the root handler.
                    Box(
                        Modifier.size(46.dp).clip(CircleShape).background(Gold.main),
                        contentAlignment = Alignment.Center
                    ) { Icon(if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, Modifier.size(26.dp), tint = Color(0xFF111111)) }
                }
                Spacer(Modifier.height(6.dp))
                Text("OK : pause / lecture  ·  ◀ : -10 s  ·  ▶ : +30 s  ·  Retour : quitter",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0xFF888888), fontSize = 10.sp)
            }
        }
        // Same rule as the live screen: the spinner is hidden while an error is shown.
        if (player.isBuffering && player.error == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Gold.main)
        }
    }
}
