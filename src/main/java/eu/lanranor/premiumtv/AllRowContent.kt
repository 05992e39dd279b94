package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import eu.lanranor.premiumtv.VodState.Companion.ALL
import kotlinx.coroutines.CoroutineScope

// Category row showing every item.
private class AllRowContent(val st:VodState,val scope:CoroutineScope,val catFocus:FocusRequester) {
  @Composable
  fun invoke(itemScope: LazyItemScope) {
    // ALL is the id for every item, so its count is simply the size of st.items.
    val sel = st.categoryId == ALL;
    ListRow("Tout",count = "${st.items.size}",selected = sel,focusRequester = catFocus.takeIf{sel},onClick = {st.selectCategory(scope, ALL)})
  }
}
