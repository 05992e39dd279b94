package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class LiveScreenAllCategoryItem(
  private val st: LiveState,
  private val catFocus: FocusRequester,
  private val scope: CoroutineScope,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    var it = changed
    if ((it and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) traceEventStart(765536295, it, -1,
        "eu.lanranor.premiumtv.LiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LiveScreen.kt:161)"
    )
    // "*" is the id for the unfiltered list, and the count shows every channel in st.channels.
    val cid = "*"
    val sel = st.categoryId == cid
    val name = "Toutes les chaînes"
    val count = st.channels.size.toString()
    composer.startReplaceGroup(1646409199)
    // The remembered tap handler is replaced when st or scope changes, so it never selects through
    // an old state or scope.
    val invalid = composer.changed(st) or composer.changedInstance(scope)
    var remembered = composer.rememberedValue()
    if (invalid || remembered == Composer.Empty) {
      remembered = { selectCategory(st, scope, cid) }
      composer.updateRememberedValue(remembered)
    }
    val tap = remembered as () -> Unit
    composer.endReplaceGroup()
    // Only the selected row receives the focus requester.
    ListRow(
      name = name,
      count = count,
      sel = sel,
      focus = if (sel) catFocus else null,
      onFocus = null,
      onClick = tap,
      `$composer` = composer,
      `$changed` = 6,
      `$default` = 16,
    )
    if (isTraceInProgress()) traceEventEnd()
  }
}
