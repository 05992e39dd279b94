/*
 * Bundles the category-list inputs into a LazyListScope receiver function that hands them all to
 * buildVodList.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class VodScreenCategoryList(val isMovies:Boolean,val st:VodState,val catFocus:FocusRequester,val scope:CoroutineScope,val resume:Set<String>,val favs:Set<String>,val catCounts:Map<String, *>) : (LazyListScope) -> Unit {
  override fun invoke(listScope: LazyListScope) {
    // The list scope goes last, and every other argument is passed unchanged.
    buildVodList(isMovies,st,catFocus,scope,resume,favs,catCounts,listScope)
  }
}
