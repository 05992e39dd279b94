/*
 * Holds the live screen's category-list inputs and, when a lazy list calls it with its
 * LazyListScope, forwards them all to categoryListContent, returning that result.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class LiveScreenCategoryList(
  private val state: LiveState,
  private val favs: Set<String>,
  private val catFocus: FocusRequester,
  private val scope: CoroutineScope,
  private val byCat: Map<String, Int>,
) : Function1<LazyListScope, Any?> {
  override fun invoke(listScope: LazyListScope): Any = categoryListContent(
    state, favs, catFocus, scope, byCat, listScope
  )
}
