package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

// One row of the season list; the selected season takes focus while no episode has been played yet.
private class SeasonRowContent(val st:SeriesState,val firstFocus:FocusRequester) {
  @Composable
  fun invoke(itemScope: LazyItemScope, idx: Int) {
    val se = st.seasons[idx];
    // Clicking a season resets lastEpisode to -1, so this season's row keeps focus until an
    // episode is played.
    ListRow(name = "Saison ${se.number}",count = "${se.episodes.size}",selected = (idx == st.seasonIndex),focusRequester = firstFocus.takeIf { (idx == st.seasonIndex && st.lastEpisode < 0) },onClick = {
        st.seasonIndex = idx;
        st.lastEpisode = -1
      })
  }
}
