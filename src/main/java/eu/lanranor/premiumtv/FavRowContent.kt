package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import eu.lanranor.premiumtv.VodState.Companion.FAV
import kotlinx.coroutines.CoroutineScope

// Category row for favourites; only favourites of the current kind (movies or series) are counted.
private class FavRowContent(val st:VodState,val scope:CoroutineScope,val favs:Set<String>,val isMovies:Boolean,val catFocus:FocusRequester) {
  @Composable
  fun invoke(itemScope: LazyItemScope) {
    val sel = st.categoryId == FAV;
    // Favourite keys carry a kind prefix, so "movie:42" counts on the movies screen but
    // "series:42" does not.
    val prefix = if (isMovies) "movie:" else "series:";
    ListRow("★ Favoris",count = "${favs.count{it.startsWith(prefix)}}",selected = sel,focusRequester = catFocus.takeIf{sel},onClick = {st.selectCategory(scope, FAV)})
  }
}
