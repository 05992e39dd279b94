package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * UI state for one VOD screen: the loaded categories and items, the selected category,
 * the filter query, and the category list / grid scroll and focus memory.
 */
class VodState(val kind: Kind) {
    var categories by mutableStateOf(listOf<Category>())
    var items by mutableStateOf(listOf<Item>())
    var loaded by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Starts at ALL; each category row compares this id with its own to decide whether it is drawn
     * as selected.
     */
    var categoryId by mutableStateOf(ALL)
    var query by mutableStateOf("")
    // Index of the last-focused grid card; -1 = none.
    var lastIndex by mutableStateOf(-1)
    /**
     * Kept here so the scroll positions of the category list and the grid last as long as this
     * state object.
     */
    val categoryList = LazyListState()
    val grid = LazyGridState()

    fun selectCategory(scope: CoroutineScope, s: String) {
        categoryId = s
        query = ""
        lastIndex = -1 // changement de catégorie : repartir en haut
        scope.launch { grid.scrollToItem(0) }
    }

    companion object {
        const val ALL = "*"
        const val FAV = "fav"
        const val RESUME = "resume"
    }
}
