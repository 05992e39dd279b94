/*
 * Holds the Live screen's browsing state as Compose observable properties, so composables reading
 * them recompose on change. The two LazyListState fields carry the scroll positions of the
 * category and channel lists.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** État de navigation de l'écran Live. */
class LiveState {
    var categories by mutableStateOf<List<Category>>(emptyList())
    var channels by mutableStateOf<List<Item>>(emptyList())
    var loaded by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Starts at the ALL marker defined in the companion object.
     */
    var categoryId by mutableStateOf(ALL)
    var query by mutableStateOf("")
    var selected by mutableStateOf<Item?>(null)
    val categoryList = LazyListState()
    val channelList = LazyListState()

    companion object {
        const val ALL = "*"
        const val FAV = "fav"
    }
}
