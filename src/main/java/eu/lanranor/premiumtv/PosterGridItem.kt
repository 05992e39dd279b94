/*
 * Draws grid card i as a PosterCard, marked as a favourite when its key is in favs. The card at
 * st.lastIndex gets lastFocus so focus can return there. A click stores i in st.lastIndex, then
 * opens playback for movies or the series detail screen otherwise.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

class PosterGridItem(
    private val items: List<Item>,
    private val favs: Set<String>,
    private val st: VodState,
    private val lastFocus: FocusRequester,
    private val isMovies: Boolean,
    private val nav: Nav,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val it = items[i]
        PosterCard(
            it,
            favs.contains(it.key),
            if (i == st.lastIndex) lastFocus else null,
            onClick = remember(st, i, isMovies, nav, it) {
                { st.lastIndex = i
                    nav.go(if (isMovies) Screen.PlayVod(it, it.name) else Screen.SeriesDetail(it)) }
            },
        )
    }
}
