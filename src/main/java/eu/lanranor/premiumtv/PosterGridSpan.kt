/*
 * Turns a per-item span lambda into an index-only span function. It looks up the index in items
 * and runs span on the given grid scope.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PosterGridSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: Item) -> GridItemSpan,
    private val items: List<Item>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(index, items[index])
}
