/*
 * Builds the live TV screen from one LiveState: it loads categories and channels from Repo once,
 * then lays out three columns with the category list, the filtered channel list with an optional
 * name search, and a preview panel with video and the programme guide. LiveState holds the shared
 * state: category id, query, selected channel, both list scroll states, and the load and error
 * fields. Composables and click handlers read and write it, so it outlives recomposition. A
 * FocusRequester is attached only to the row that matches the current category or selected
 * channel, so every requestFocus call here catches IllegalStateException. PreviewPanel fetches the
 * guide again whenever the selection changes, and currentAndNext splits it against the wall clock.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import eu.lanranor.premiumtv.LiveState.Companion.ALL
import eu.lanranor.premiumtv.LiveState.Companion.FAV
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** TV en direct : 3 colonnes sur un seul écran
 *  (catégories | chaînes | aperçu vidéo + programme). Un second « OK » sur
 *  la chaîne passe en plein écran. */
@Composable
fun LiveScreen(repo: Repo, player: PlayerHolder, nav: Nav, st: LiveState) {
    // Click handlers run outside composition, so selectCategory needs this scope to launch the
    // suspend scroll of the channel list.
    val scope = rememberCoroutineScope()
    // Attached only to the category row whose id equals st.categoryId.
    val catFocus = remember { FocusRequester() }
    // Attached only to the channel row whose id equals st.selected's id, and only while that row
    // is composed.
    val selFocus = remember { FocusRequester() }
    // Read on each composition and used as a key of `shown`, so the favorites list is filtered
    // again when the set compares unequal to the previous one.
    val favs = repo.favorites
    // Starts open when LiveState still holds a query, so a search kept from an earlier visit comes
    // back with its field visible.
    var searchOpen by remember { mutableStateOf(st.query.isNotEmpty()) }
    val searchFocus = remember { FocusRequester() }

    // Loading runs once per LiveState. `loaded` is set even when a call throws, so a failed load
    // is not retried here and the error stays on screen. Leaving the screen cancels the load and
    // leaves `loaded` unset, so the next visit loads again.
    LaunchedEffect(Unit) {
        if (!st.loaded) {
            try {
                st.categories = repo.liveCategories()
                st.channels = repo.liveStreams()
            } catch (e: CancellationException) {
                // Rethrowing lets the coroutine end without reaching the line that sets `loaded`.
                throw e
            } catch (e: Exception) {
                // If liveCategories succeeds and liveStreams throws, the categories stay in st but
                // only the error is shown.
                st.error = e.message ?: "erreur inconnue"
            }
            st.loaded = true
        }
    }

    // Nombre de chaînes par catégorie, recalculé seulement quand la liste change.
    val byCat = remember(st.channels) { st.channels.groupingBy { it.categoryId }.eachCount() }

    // Chaînes affichées : recherche > favoris > catégorie.
    val shown = remember(st.channels, st.categoryId, st.query, favs) {
        // Trimming makes a query of spaces count as empty, so the category filter applies. With "
        // bbc " the search matches "BBC One" regardless of case.
        val q = st.query.trim()
        when {
            // The search runs over every channel and ignores the selected category.
            q.isNotEmpty() -> st.channels.filter { it.name.contains(q, ignoreCase = true) }
            // ALL and FAV are reserved ids. A real category with one of these ids would be
            // shadowed by the special lists.
            st.categoryId == ALL -> st.channels
            st.categoryId == FAV -> st.channels.filter { it.key in favs }
            else -> st.channels.filter { it.categoryId == st.categoryId }
        }
    }
    // isNotBlank agrees with the trim above, so the caption says "Recherche" exactly when the
    // search filter is in force. An id that matches no category gives an empty caption.
    val caption = when {
        st.query.isNotBlank() -> "Recherche"
        st.categoryId == ALL -> "Toutes les chaînes"
        st.categoryId == FAV -> "Favoris"
        else -> st.categories.find { it.id == st.categoryId }?.name ?: ""
    }

    // Une fois chargé, le focus va à la chaîne sélectionnée, sinon aux
    // catégories.
    LaunchedEffect(st.loaded) {
        // This also runs at once with loaded already true when the screen is composed again after
        // a successful load. The 200 ms delay gives the lazy lists time to compose their rows, so
        // the requesters can be attached.
        if (!st.loaded || st.error != null) return@LaunchedEffect
        delay(200)
        var moved = false
        // requestFocus throws IllegalStateException when no composed node holds the requester.
        // That happens when the selected channel is filtered out or outside the composed part of
        // the list. The code then falls back to the category column.
        if (st.selected != null) moved = try {
            selFocus.requestFocus(); true
        } catch (e: IllegalStateException) {
            false
        }
        // If the category requester is not attached either, the exception is swallowed and focus
        // stays where it was.
        if (!moved) try {
            catFocus.requestFocus()
        } catch (e: IllegalStateException) {
        }
    }

    // The early returns leave the header in place in every state, so back navigation works while
    // loading and on error.
    Column(Modifier.fillMaxSize().goldBackground()) {
        Header("TV en direct", nav::back)
        if (!st.loaded) {
            Loading("Chargement des chaînes…")
            return@Column
        }
        // An error replaces all three columns.
        st.error?.let { ErrorMessage(it); return@Column }

        Row(
            Modifier
                .fillMaxSize()
                .padding(start = 40.dp, end = 40.dp, top = 12.dp, bottom = 26.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // ── Colonne 1 : catégories ──────────────────────────────────────
            Column(
                Modifier.width(200.dp).fillMaxHeight().goldPanel()
            ) {
                PanelTitle("Catégories")
                LazyColumn(Modifier.fillMaxSize(), state = st.categoryList) {
                    // The LazyListScope is passed explicitly as `this`.
                    categoryListContent(st, favs, catFocus, scope, byCat, this)
                }
            }

            // ── Colonne 2 : chaînes ────────────────────────────────────────
            Column(Modifier.width(320.dp).fillMaxHeight().goldPanel()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count is the size of `shown` after filtering, not the total for the
                    // category.
                    Text(
                        "$caption · ${shown.size} chaînes".uppercase(),
                        color = Gold.main, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
                    )
                    // Bouton de recherche : OK pour ouvrir/refermer (refermer
                    // vide la recherche).
                    TvBox(onClick = {
                        if (searchOpen) {
                            // Clearing the query along with closing the field puts the list back
                            // under the category filter.
                            searchOpen = false
                            st.query = ""
                        } else searchOpen = true
                    }, modifier = Modifier.padding(end = 6.dp).size(32.dp)) { focused ->
                        Box(
                            Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (focused) Gold.main else Color.Transparent),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                if (searchOpen) Icons.Outlined.Close
                                else Icons.Outlined.Search,
                                contentDescription = "Rechercher",
                                modifier = Modifier.size(20.dp),
                                tint = if (focused) Color(0xFF111111) else Gold.main,
                            )
                        }
                    }
                }
                // Each keystroke writes st.query, which is a key of `shown`, so the list is
                // filtered again as the user types.
                if (searchOpen) {
                    SearchField(
                        st.query,
                        { st.query = it },
                        "Nom de la chaîne…",
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp)
                            .focusRequester(searchFocus),
                    )
                    // Ouvrir le champ lui donne le focus.
                    LaunchedEffect(Unit) {
                        // The effect runs each time the field enters composition. The short delay
                        // lets focusRequester attach before focus is requested.
                        delay(100)
                        try {
                            searchFocus.requestFocus()
                        } catch (e: IllegalStateException) {
                        }
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Gold.dark.copy(alpha = 0.2f)))
                // The favorites hint appears only when no search is active. The LazyColumn below
                // is still composed, but it has no rows.
                if (shown.isEmpty()) {
                    val msg = when {
                        st.categoryId == FAV && st.query.isBlank() ->
                            "Aucun favori.\nAjoute-en avec l'étoile dans le lecteur."
                        else -> "Aucune chaîne"
                    }
                    Text(msg, color = Gold.grey, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                }
                LazyColumn(Modifier.fillMaxSize(), state = st.channelList) {
                    channelListContent(shown, st, favs, selFocus, repo, player, nav, this)
                }
            }

            // ── Colonne 3 : aperçu vidéo + programme ──────────────────────
            PreviewPanel(
                repo = repo,
                player = player,
                selected = st.selected,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }
}

/** Colonne des catégories : Favoris (chaînes en direct seulement), toutes, puis chacune. */
fun categoryListContent(
    st: LiveState, favs: Set<String>, catFocus: FocusRequester, scope: CoroutineScope,
    byCat: Map<String, Int>, listScope: LazyListScope,
) = with(listScope) {
    item {
        // The count includes only favorite keys that start with "live:". For the set {"live:12",
        // "vod:7"} it shows 1.
        ListRow(
            name = "★ Favoris", count = "${favs.count { it.startsWith("live:") }}",
            selected = st.categoryId == FAV,
            focusRequester = if (st.categoryId == FAV) catFocus else null,
            onClick = { selectCategory(st, scope, FAV) },
        )
    }
    item {
        // The count is the total of all loaded channels.
        ListRow(
            name = "Toutes les chaînes", count = "${st.channels.size}",
            selected = st.categoryId == ALL,
            focusRequester = if (st.categoryId == ALL) catFocus else null,
            onClick = { selectCategory(st, scope, ALL) },
        )
    }
    // A category with no channels shows 0 through the `?: 0` fallback.
    items(st.categories) { c ->
        ListRow(
            name = c.name, count = "${byCat[c.id] ?: 0}",
            selected = st.categoryId == c.id,
            focusRequester = if (st.categoryId == c.id) catFocus else null,
            onClick = LiveScreenSelectCategoryAction(c, st, scope),
        )
    }
}

/** Liste des chaînes ; OK choisit la chaîne (aperçu), un 2ᵉ OK sur celle qui joue passe en plein écran. */
fun channelListContent(
    shown: List<Item>, st: LiveState, favs: Set<String>, selFocus: FocusRequester,
    repo: Repo, player: PlayerHolder, nav: Nav, listScope: LazyListScope,
) = with(listScope) {
    // The index and the whole `shown` list go to the click action together with the channel.
    itemsIndexed(shown) { index, ch ->
        ChannelRow(
            ch = ch,
            favorite = ch.key in favs,
            playing = st.selected?.id == ch.id,
            requester = if (st.selected?.id == ch.id) selFocus else null,
            onClick = LiveScreenPlayChannelAction(repo, ch, st.selected?.id == ch.id, player, nav, shown, index, st),
        )
    }
}

/** Changer de catégorie remet la recherche à zéro et repart en haut de la
 *  liste. */
fun selectCategory(state: LiveState, scope: CoroutineScope, id: String) {
    // searchOpen is not touched here, so an open search field stays open with empty text.
    state.categoryId = id
    state.query = ""
    // The scroll is launched and not awaited, so the state changes above apply first.
    scope.launch { state.channelList.scrollToItem(0) }
}

/** Logo de chaîne : Coil pose l'image sans l'étirer (ContentScale.Fit) ;
 *  tant qu'elle n'a pas chargé, ou si elle échoue, les initiales s'affichent. */
@Composable
fun ChannelLogo(item: Item, w: Dp, h: Dp) {
    // One shape clips the background and draws the border, so both share the same corners.
    val shape = RoundedCornerShape(4.dp)
    Box(
        Modifier
            .size(w, h)
            .clip(shape)
            .background(Gold.tile1)           // fond visible autour du logo
            .border(1.dp, Gold.dark.copy(alpha = 0.4f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // remember(image) : quand la chaîne change de logo, on repart sur les
        // initiales et l'image remonte (onSuccess) si elle charge.
        var showImage by remember(item.image) { mutableStateOf(false) }
        if (!showImage) {
            Text(
                item.name.filter { it.isLetterOrDigit() }.take(3).uppercase(),
                color = Gold.main, fontSize = 8.sp, fontWeight = FontWeight.Bold,
            )
        }
        // With a blank image URL no request is made, and the initials stay for good.
        if (item.image.isNotBlank()) {
            AsyncImage(
                model = item.image,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                onSuccess = { showImage = true },
                onError = { showImage = false },
                modifier = Modifier.fillMaxSize().padding(2.dp),
            )
        }
    }
}

@Composable
fun ChannelRow(
    ch: Item, favorite: Boolean, playing: Boolean,
    requester: FocusRequester?, onClick: () -> Unit,
) {
    // The row is the TvBox content lambda and receives its focused flag, which drives every colour
    // below.
    TvBox(onClick, Modifier.fillMaxWidth(), 1f, requester) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .height(42.dp)
                .padding(horizontal = 4.dp, vertical = 2.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(
                    when {
                        // Focus wins over playing, so the focused row always takes the solid
                        // highlight.
                        focused -> Gold.main
                        playing -> Gold.main.copy(alpha = 0.2f)
                        else -> Color.Transparent
                    }
                )
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${ch.num}",
                color = if (focused) Color(0xFF333333) else Color(0xFF999999),
                fontSize = 11.sp, modifier = Modifier.width(34.dp),
            )
            // Logo (initiales en attendant que l'image charge ou si elle
            // échoue).
            ChannelLogo(item = ch, w = 32.dp, h = 24.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                ch.name,
                color = if (focused) Color(0xFF111111) else Color.White,
                fontSize = 13.sp, fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The play icon is hidden while focused, because the solid background already marks
            // the row.
            if (playing && !focused) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null,
                    modifier = Modifier.size(16.dp), tint = Gold.main)
            }
            if (favorite) {
                Icon(Icons.Filled.Star, contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (focused) Color(0xFF111111) else Gold.main)
            }
        }
    }
}

/** « maintenant » + jusqu'à 3 programmes à venir, depuis la liste EPG. */
fun currentAndNext(epg: List<EpgEntry>): Pair<EpgEntry?, List<EpgEntry>> {
    // EPG start and end are compared in epoch seconds.
    val now = System.currentTimeMillis() / 1000
    // Intervals are half-open. At now = 1100, an entry [1000, 1100) has ended and [1100, 1200) is
    // current.
    val current = epg.firstOrNull { it.start <= now && now < it.end }
    // Kept in list order and not sorted, so "next" means the first three later entries as the list
    // gives them.
    val next = epg.filter { it.start > now }.take(3)
    return current to next
}

@Composable
fun ProgressLine(progress: Float, height: Dp = 4.dp) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(Color(0x44FFFFFF)),
    ) {
        // Values below 0 or above 1 are clamped, so a programme that has not started shows an
        // empty bar and one that has ended shows a full bar.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(height)
                .background(Gold.main),
        )
    }
}

/** Colonne d'aperçu : vidéo 16/9 de la chaîne sélectionnée, puis le
 *  programme en cours et à suivre. */
@Composable
fun PreviewPanel(repo: Repo, player: PlayerHolder, selected: Item?, modifier: Modifier) {
    // Local to the panel. It is filled only by the effect keyed on the selected item.
    var epg by remember { mutableStateOf<List<EpgEntry>>(emptyList()) }
    LaunchedEffect(selected) {
        // Clearing first keeps the previous channel's guide off screen while the new one loads. A
        // change of selection cancels a fetch still in progress.
        epg = emptyList()
        if (selected != null) epg = repo.epg(selected.id)
    }

    val vshape = RoundedCornerShape(8.dp)
    Column(modifier.goldPanel().padding(12.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(vshape)
                .background(Color.Black)
                .border(1.dp, Gold.line, vshape),
            contentAlignment = Alignment.Center,
        ) {
            // With nothing selected, a placeholder appears instead of the video surface.
            if (selected == null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null,
                        modifier = Modifier.size(54.dp), tint = Gold.main)
                    Text("Choisis une chaîne", color = Gold.grey, fontSize = 13.sp)
                }
            } else {
                VideoSurface(player, Modifier.fillMaxSize())
                // Badge en direct
                Text(
                    "● EN DIRECT",
                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .background(Gold.red, RoundedCornerShape(3.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                )
                // The player error is drawn on top of the video and badge, centred by the Box.
                player.error?.let {
                    Text(it, color = Color(0xFFF87171), fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .background(Color(0xCC000000))
                            .padding(8.dp))
                }
            }
        }

        if (selected != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                "${selected.num} · ${selected.name}",
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The clock is read during composition, so current, next and the progress bar move on
            // only when the panel recomposes.
            val (now, next) = currentAndNext(epg)
            if (now != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    now.title,
                    color = Gold.main, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                val nowSec = System.currentTimeMillis() / 1000
                // At least 1 second, so a zero-length entry cannot divide by zero. With start =
                // end = 500 the divisor is 1.
                val dur = (now.end - now.start).coerceAtLeast(1)
                ProgressLine(
                    progress = (nowSec - now.start).toFloat() / dur,
                )
                Row(Modifier.fillMaxWidth().padding(top = 3.dp)) {
                    Text(formatHour(now.start), color = Gold.grey, fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    Text(formatHour(now.end), color = Gold.grey, fontSize = 11.sp)
                }
            } else if (epg.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("Pas de guide TV pour cette chaîne", color = Gold.grey, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            next.forEach { e ->
                Row(Modifier.padding(vertical = 4.dp)) {
                    Text(formatHour(e.start), color = Gold.main, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.width(48.dp))
                    Text(e.title, color = Color.White, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The weighted spacer pushes the full-screen hint to the bottom of the panel.
            Spacer(Modifier.weight(1f))
            Text(
                "OK une 2ᵉ fois sur la chaîne : plein écran",
                color = Color(0xFF888888), fontSize = 11.sp,
            )
        }
    }
}
