/*
 * Renders one row of a season's episode list; a click stores the row index in st.lastEpisode
 * before navigating to playback, titled with the series name, season number and episode name.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

// One row of the episode list; the last played episode takes focus.
private class EpisodeRowContent(val st:SeriesState,val nav:Nav,val series:Item,val season:Season,val lastFocus:FocusRequester,) {
  @Composable
  fun invoke(itemScope: LazyItemScope, idx: Int) {
    val ep = season.episodes[idx];
    // Every row whose index differs from st.lastEpisode gets a null requester.
    ListRow(name = ep.name,focusRequester = lastFocus.takeIf { (idx == st.lastEpisode) },onClick = {
        st.lastEpisode = idx;
        nav.go(Screen.PlayVod(ep,"${series.name} · S${season.number} · ${ep.name}"))
      })
  }
}
