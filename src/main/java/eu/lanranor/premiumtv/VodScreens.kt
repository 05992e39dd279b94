/*
 * Compose screens for browsing on-demand movies and series with a remote: VodScreen shows a
 * category column next to a six-column poster grid, and SeriesScreen shows one series with its
 * seasons and episodes. Each screen fetches its data once from Repo into the VodState or
 * SeriesState it receives, then reads every list, selection, scroll state and remembered index
 * from that object, so coming back to a screen reuses the earlier load. After loading, a short
 * delayed effect moves focus to the last opened poster or episode, or else to the selected
 * category or season. buildVodList fills the category column, and PosterCard draws one grid tile
 * with a gradient and title fallback.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import eu.lanranor.premiumtv.VodState.Companion.ALL
import eu.lanranor.premiumtv.VodState.Companion.FAV
import eu.lanranor.premiumtv.VodState.Companion.RESUME
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Couleurs de fond des affiches, choisies d'après l'id de l'item. */
private val posterColors = listOf(
    Color(0xFF7C2D12), Color(0xFF991B1B), Color(0xFF1E3A8A),
    Color(0xFFA16207), Color(0xFF155E75), Color(0xFF334155),
    Color(0xFF3F6212), Color(0xFF4C1D95),
)

/** Films ([Kind.MOVIE]) ou séries ([Kind.SERIES]) selon [kind]. */
@Composable
fun VodScreen(repo: Repo, nav: Nav, kind: Kind, st: VodState) {
    // Handed to st.selectCategory by every category button in buildVodList.
    val scope = rememberCoroutineScope()
    // Attached only to the selected category button, so requesting it focuses whichever category
    // is currently chosen.
    val catFocus = remember { FocusRequester() }
    // Attached only to the poster at st.lastIndex, so it is unattached whenever lastIndex is -1 or
    // that poster is not composed.
    val gridFocus = remember { FocusRequester() }
    // Read on each composition and used as a key of shown, so a favorites value unequal to the
    // previous one re-runs the filter.
    val favorites = repo.favorites
    val isMovies = kind == Kind.MOVIE
    // Clés des items à reprendre, relues une fois le chargement terminé.
    val resumeKeys = remember(st.loaded) { repo.resumeKeys() }

    /** Chargement unique : les données vivent dans [VodState], une
     *  recomposition de l'écran ne relance rien. */
    LaunchedEffect(Unit) {
        // Returning to the screen with an already loaded state skips the fetch entirely.
        if (st.loaded) return@LaunchedEffect
        try {
            if (isMovies) {
                // Categories and items are fetched one after the other; if the items call fails,
                // the categories already assigned stay in st while the error is recorded.
                st.categories = repo.movieCategories()
                st.items = repo.movies()
            } else {
                st.categories = repo.seriesCategories()
                st.items = repo.series()
            }
        } catch (e: CancellationException) {
            // Rethrowing cancellation skips the line that sets loaded, so leaving during the load
            // leaves loaded false and the next entry fetches again.
            throw e
        } catch (e: Exception) {
            // Any other failure still ends with loaded set true, so the error text replaces the
            // spinner and the load is not retried on return.
            st.error = e.message ?: "erreur inconnue"
        }
        st.loaded = true
    }

    // Compteur par catégorie : recalculé seulement quand la liste change,
    // pas à chaque recomposition
    val catCounts = remember(st.items) {
        // For items with category ids "1", "1", "2" this yields {"1"=2, "2"=1}; categories with no
        // items are absent and shown as 0 by buildVodList.
        st.items.groupingBy { it.categoryId }.eachCount()
    }

    // A non-empty trimmed query takes priority over the selected category and searches all items,
    // so typing "star" while in Favoris lists every matching item, favorite or not.
    val shown = remember(st.items, st.categoryId, st.query, favorites, resumeKeys) {
        val q = st.query.trim()
        when {
            q.isNotEmpty() -> st.items.filter { it.name.contains(q, ignoreCase = true) }
            // ALL, FAV and RESUME are checked before the plain category match so that these
            // pseudo-ids never fall through to the categoryId comparison.
            st.categoryId == ALL -> st.items
            st.categoryId == FAV -> st.items.filter { favorites.contains(it.key) }
            st.categoryId == RESUME -> st.items.filter { it.key in resumeKeys }
            else -> st.items.filter { it.categoryId == st.categoryId }
        }
    }

    // Follows the same priority as shown; an id matching no loaded category gives an empty title.
    val title = when {
        st.query.isNotBlank() -> "Recherche"
        st.categoryId == ALL -> if (isMovies) "Tous les films" else "Toutes les séries"
        st.categoryId == FAV -> "Favoris"
        st.categoryId == RESUME -> "Reprendre"
        else -> st.categories.firstOrNull { it.id == st.categoryId }?.name ?: ""
    }

    // Focus initial sur la dernière affiche ouverte (retour), sinon sur la catégorie
    LaunchedEffect(st.loaded) {
        // Runs when loaded becomes true; the 200 ms wait lets the grid and list compose and attach
        // their requesters before focus is requested.
        if (st.loaded && st.error == null) {
            delay(200)
            // st.lastIndex is a position in shown, so it points at the same poster only while the
            // filter is unchanged.
            if (st.lastIndex >= 0) {
                // requestFocus throws IllegalStateException when its requester is not attached to
                // any node, which is caught so the code falls back to the category column.
                try { gridFocus.requestFocus(); return@LaunchedEffect } catch (_: IllegalStateException) { }
            }
            // If no category button is selected, catFocus is unattached too and the screen starts
            // with no focus request.
            try { catFocus.requestFocus() } catch (_: IllegalStateException) { }
        }
    }

    Column(modifier = Modifier.fillMaxSize().goldBackground()) {
        // The header gets an empty title; its trailing content holds the Films and Séries switch,
        // where pressing the button of the current kind does nothing.
        Header(
            title = "",
            onBack = nav::back,
            searchValue = st.query,
            onSearchChange = { st.query = it },
            searchHint = if (isMovies) "Rechercher un film…" else "Rechercher une série…",
        ) {
            GoldButton("Films", null, selected = isMovies) {
                if (!isMovies) nav.replace(Screen.Vod(Kind.MOVIE))
            }
            Spacer(Modifier.width(8.dp))
            GoldButton("Séries", null, selected = !isMovies) {
                if (isMovies) nav.replace(Screen.Vod(Kind.SERIES))
            }
        }

        // Copied into a local so the smart cast to non-null works for ErrorMessage, which a
        // mutable property of st would not allow.
        val err = st.error
        when {
            !st.loaded ->
                Loading(if (isMovies) "Chargement des films…" else "Chargement des séries…")
            err != null ->
                ErrorMessage(err)
            else -> Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 40.dp, end = 40.dp, top = 12.dp, bottom = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Catégories ; la catégorie sélectionnée porte le focus de retour
                Column(modifier = Modifier.width(185.dp).fillMaxHeight().goldPanel()) {
                    PanelTitle("Catégories")
                    // The list state lives in st, so the category scroll position survives leaving
                    // and re-entering the screen.
                    LazyColumn(state = st.categoryList, modifier = Modifier.fillMaxSize()) {
                        buildVodList(isMovies, st, catFocus, scope, resumeKeys, favorites, catCounts, this)
                    }
                }

                // Grille d'affiches
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(title, color = Color.White, fontSize = 17.sp,
                            fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        // The count reflects the filtered list, not the whole catalogue.
                        Text(
                            "${shown.size} " + if (isMovies) "films" else "séries",
                            color = Gold.grey, fontSize = 12.sp,
                        )
                    }
                    // The empty message sits above the grid, which is still composed with zero
                    // cells.
                    if (shown.isEmpty()) {
                        Text("Rien à afficher ici.",
                            color = Gold.grey, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 20.dp))
                    }
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(6),
                        state = st.grid,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(6.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Cells are addressed by index without keys; that index is what onClick
                        // stores in st.lastIndex and compares for gridFocus.
                        items(shown.size) { i ->
                            val it = shown[i]
                            PosterCard(
                                item = it,
                                favorite = it.key in favorites,
                                focusRequester = if (i == st.lastIndex) gridFocus else null,
                                onClick = {
                                    // Mémorise l'affiche pour y revenir au retour
                                    st.lastIndex = i
                                    nav.go(if (isMovies) Screen.PlayVod(it, it.name) else Screen.SeriesDetail(it))
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Colonne des catégories : Reprendre (films), Favoris, Tout, puis chaque catégorie. */
internal fun buildVodList(
    isMovies: Boolean, st: VodState, catFocus: FocusRequester, scope: CoroutineScope,
    resumeKeys: Set<String>, favorites: Set<String>, catCounts: Map<String, *>, listScope: LazyListScope,
) = with(listScope) {
    // The Reprendre entry exists only for movies; series start with Favoris.
    if (isMovies) item {
        // Each button attaches catFocus only when selected, so one selected button receives the
        // initial or returning focus.
        val sel = st.categoryId == RESUME
        GoldButton(
            "Reprendre (${resumeKeys.size})", null,
            Modifier.fillMaxWidth().then(if (sel) Modifier.focusRequester(catFocus) else Modifier),
            selected = sel,
        ) { st.selectCategory(scope, RESUME) }
    }
    item {
        val sel = st.categoryId == FAV
        GoldButton(
            "Favoris (${st.items.count { it.key in favorites }})", null,
            Modifier.fillMaxWidth().then(if (sel) Modifier.focusRequester(catFocus) else Modifier),
            selected = sel,
        ) { st.selectCategory(scope, FAV) }
    }
    item {
        val sel = st.categoryId == ALL
        GoldButton(
            "Tout (${st.items.size})", null,
            Modifier.fillMaxWidth().then(if (sel) Modifier.focusRequester(catFocus) else Modifier),
            selected = sel,
        ) { st.selectCategory(scope, ALL) }
    }
    // Real categories follow the three fixed entries in the order st.categories holds them.
    items(st.categories.size) { i ->
        val c = st.categories[i]
        val sel = st.categoryId == c.id
        GoldButton(
            "${c.name} (${catCounts[c.id] ?: 0})", null,
            Modifier.fillMaxWidth().then(if (sel) Modifier.focusRequester(catFocus) else Modifier),
            selected = sel,
        ) { st.selectCategory(scope, c.id) }
    }
}

/** Affiche VOD avec poster réel ; se replie sur le dégradé + titre si l'image manque ou échoue. */
@Composable
fun PosterCard(
    item: Item,
    favorite: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    // The lambda flag f switches the border to 3 dp in Gold.main and the title text to gold;
    // otherwise the border is 1 dp and faint.
    TvBox(onClick, Modifier.fillMaxWidth(), scale = 1.07f, requester = focusRequester) { f ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Gold.tile2)
                .border(if (f) 3.dp else 1.dp, if (f) Gold.main else Gold.dark.copy(alpha = 0.27f), shape),
        ) {
            // Masking with 0x7FFFFFFF clears the sign bit so the modulo is never negative; a hash
            // of -5 becomes 2147483643, and 2147483643 % 8 = 3, so the same id always gets the
            // same color.
            val c = posterColors[(item.id.hashCode() and 0x7FFFFFFF) % posterColors.size]
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .background(Brush.verticalGradient(listOf(c, Color(0xFF111111)))),
            ) {
                // Titre affiché tant que le poster n'est pas chargé (absent ou en erreur).
                var posterReady by remember(item.image) { mutableStateOf(false) }
                // The title stays visible until the image reports success; keying the state on
                // item.image resets it when the tile is reused for another URL.
                if (!posterReady) {
                    Text(
                        item.name,
                        color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                    )
                }
                // A blank image URL starts no request, so the gradient and title remain
                // permanently.
                if (item.image.isNotBlank()) {
                    AsyncImage(
                        model = item.image,
                        contentDescription = null,
                        onSuccess = { posterReady = true },
                        onError = { posterReady = false },
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // Badges are declared after the image so the Box draws them on top of the poster.
                if (item.rating.isNotEmpty()) {
                    Text(
                        "★ ${item.rating}",
                        color = Gold.main, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopEnd).padding(5.dp)
                            .background(Color(0xBB000000), RoundedCornerShape(3.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                    )
                }
                // The favorite badge sits in the top-left corner, opposite the rating badge.
                if (favorite) {
                    Text(
                        "★",
                        color = Color(0xFF111111), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopStart).padding(5.dp)
                            .background(Gold.main, RoundedCornerShape(3.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
            }
            Text(
                item.name,
                color = if (f) Gold.main else Color.White, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 5.dp),
            )
            // A single space instead of an empty year keeps the line height, so tiles in one grid
            // row stay aligned.
            Text(
                item.year.ifEmpty { " " },
                color = Gold.grey, fontSize = 10.sp,
                modifier = Modifier.padding(start = 6.dp, end = 6.dp, bottom = 5.dp),
            )
        }
    }
}

/** Fiche série : métadonnées + saisons à gauche, épisodes à droite. */
@Composable
fun SeriesScreen(repo: Repo, nav: Nav, series: Item, st: SeriesState) {
    val seasonFocus = remember { FocusRequester() }
    val episodeFocus = remember { FocusRequester() }
    val favorites = repo.favorites

    // Same one-shot load as VodScreen, keyed on st.loaded, with the same cancellation and error
    // handling.
    LaunchedEffect(Unit) {
        if (st.loaded) return@LaunchedEffect
        try { st.seasons = repo.seasons(series.id) } catch (e: CancellationException) { throw e } catch (e: Exception) { st.error = e.message ?: "erreur inconnue" }
        st.loaded = true
    }

    // Focus initial sur le dernier épisode ouvert (retour), sinon sur les saisons
    LaunchedEffect(st.loaded) {
        // Unlike VodScreen there is no error check; after a failure neither requester is attached,
        // so both requests throw and are ignored.
        if (st.loaded) {
            delay(200)
            // lastEpisode is -1 until an episode is opened and is reset to -1 when another season
            // is picked.
            if (st.lastEpisode >= 0) {
                try { episodeFocus.requestFocus(); return@LaunchedEffect } catch (_: IllegalStateException) { }
            }
            try { seasonFocus.requestFocus() } catch (_: IllegalStateException) { }
        }
    }

    Column(modifier = Modifier.fillMaxSize().goldBackground()) {
        Header("Séries", nav::back)
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 40.dp, end = 40.dp, top = 14.dp, bottom = 26.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Colonne info série
            Column(modifier = Modifier.width(180.dp)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth().height(250.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Brush.verticalGradient(listOf(Gold.glow1, Color(0xFF111111))))
                        .border(1.dp, Gold.dark, RoundedCornerShape(8.dp)),
                ) {
                    if (series.image.isNotBlank()) {
                        AsyncImage(
                            model = series.image,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(series.name, color = Color.White, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                // Empty parts are dropped before joining, e.g. year "2019" and rating "8.1" give
                // "2019  ·  ★ 8.1"; with neither, no line is drawn.
                val meta = listOf(series.year, if (series.rating.isNotEmpty()) "★ ${series.rating}" else "")
                    .filter { it.isNotEmpty() }
                if (meta.isNotEmpty()) {
                    Text(meta.joinToString("  ·  "), color = Gold.main, fontSize = 12.sp)
                }
                Spacer(Modifier.height(12.dp))
                // The label is chosen from repo.favorites as read when this screen composes.
                val isFav = favorites.contains(series.key)
                GoldButton(
                    if (isFav) "★ Retirer des favoris" else "☆ Ajouter aux favoris",
                    null,
                    modifier = Modifier.fillMaxWidth(),
                ) { repo.toggleFavorite(series) }
            }

            // Saisons + épisodes de la saison sélectionnée
            val err = st.error
            when {
                !st.loaded -> Loading("Chargement des épisodes…")
                err != null -> ErrorMessage(err)
                // Checked before the else branch, which relies on at least one season existing.
                st.seasons.isEmpty() ->
                    Text("Aucun épisode disponible.", color = Gold.grey, fontSize = 14.sp)
                else -> {
                    Column(modifier = Modifier.width(160.dp).fillMaxHeight().goldPanel()) {
                        PanelTitle("Saisons")
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(st.seasons.size) { i ->
                                val s = st.seasons[i]
                                // The selected season carries seasonFocus, the fallback focus
                                // target when no episode is remembered.
                                val sel = i == st.seasonIndex
                                GoldButton(
                                    "Saison ${s.number}", null,
                                    Modifier.fillMaxWidth().then(if (sel) Modifier.focusRequester(seasonFocus) else Modifier),
                                    selected = sel,
                                ) {
                                    // Resetting lastEpisode keeps episodeFocus from landing on the
                                    // same position in the newly chosen season.
                                    st.seasonIndex = i
                                    st.lastEpisode = -1
                                }
                            }
                        }
                    }
                    // An out-of-range seasonIndex falls back to the first season; first() cannot
                    // throw here because seasons are non-empty in this branch.
                    val season = st.seasons.getOrNull(st.seasonIndex) ?: st.seasons.first()
                    Column(modifier = Modifier.weight(1f).fillMaxHeight().goldPanel()) {
                        PanelTitle("Saison ${season.number} · ${season.episodes.size} épisodes")
                        // One list state is shared by all seasons, so the episode scroll position
                        // carries over when the season changes.
                        LazyColumn(state = st.episodeList, modifier = Modifier.fillMaxSize()) {
                            items(season.episodes.size) { ei ->
                                val ep = season.episodes[ei]
                                // Episodes are labelled by their position plus one, not by any
                                // number stored in ep.
                                GoldButton(
                                    "Épisode ${ei + 1}", null,
                                    Modifier.fillMaxWidth().then(
                                        if (ei == st.lastEpisode) Modifier.focusRequester(episodeFocus) else Modifier
                                    ),
                                ) {
                                    // Mémorise l'épisode pour y revenir au retour
                                    st.lastEpisode = ei
                                    // The player title combines series, season number and episode
                                    // name, e.g. "Name · S2 · Pilot".
                                    nav.go(Screen.PlayVod(ep, "${series.name} · S${season.number} · ${ep.name}"))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
