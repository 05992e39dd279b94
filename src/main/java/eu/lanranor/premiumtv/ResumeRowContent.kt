/*
 * Renders the resume category row: it is marked selected and takes the category focus while RESUME
 * is the current category, and a click selects RESUME.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import eu.lanranor.premiumtv.VodState.Companion.RESUME
import kotlinx.coroutines.CoroutineScope

// Category row for the items that can be resumed.
private class ResumeRowContent(val st:VodState,val scope:CoroutineScope,val resume:Set<String>,val catFocus:FocusRequester) {
  @Composable
  fun invoke(itemScope: LazyItemScope) {
    val sel = st.categoryId == RESUME;
    // Counts only loaded st.items whose key is in the resume set; three matching keys show "3",
    // and an empty set shows "0".
    ListRow("▶ Reprendre",count = "${st.items.count{resume.contains(it.key)}}",selected = sel,focusRequester = catFocus.takeIf{sel},onClick = {st.selectCategory(scope, RESUME)})
  }
}
