package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** État de l'écran de détail d'une série (saisons, onglet saison, dernier épisode). */
class SeriesState {
    var seasons by mutableStateOf<List<Season>>(emptyList())
    var loaded by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * It starts at 0 even while seasons is still empty.
     */
    var seasonIndex by mutableStateOf(0)
    var lastEpisode by mutableStateOf(-1)  // dernier épisode lu (-1 = aucun)
    /**
     * The episode list scroll position lives with this object and is restored whenever the same
     * state is reused.
     */
    val episodeList = LazyListState()
}
