/*
 * Draws row i of the category list as a ListRow with the category's name and item count, which
 * shows 0 when counts has no entry for that id. Only the row matching st.categoryId is selected
 * and receives catFocus.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CategoryRowItem(
    private val items: List<Category>,
    private val st: VodState,
    private val counts: Map<String, Int>,
    private val catFocus: FocusRequester,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val it = items[i]
        val sel = st.categoryId == it.id
        ListRow(
            it.name,
            "${counts[it.id] ?: 0}",
            sel,
            if (sel) catFocus else null,
            onClick = remember(st, scope, it) {
                { if (st.categoryId != it.id) {
                    // This runs only when another row is clicked, so clicking the current row
                    // keeps the grid position. Otherwise the grid scrolls back to item 0 in scope.
                    st.categoryId = it.id
                    scope.launch { st.grid.scrollToItem(0) }
                } }
            },
        )
    }
}
