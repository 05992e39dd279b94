package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class LiveScreenFavCategoryItem(
  private val st: LiveState,
  private val favs: Set<String>,
  private val catFocus: FocusRequester,
  private val scope: CoroutineScope,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    var it = changed
    // When the flags report no change and the composer allows skipping, the row from the last
    // composition is kept.
    if ((it and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) traceEventStart(-1368583746, it, -1,
        "eu.lanranor.premiumtv.LiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LiveScreen.kt:154)"
    )
    val cid = "fav"
    // The row is highlighted only while the "fav" id is the selected category.
    val sel = st.categoryId == cid
    val name = "★ Favoris"
    // only live channels count towards the favourites row
    val count = favs.count { it.startsWith("live:") }.toString()
    composer.startReplaceGroup(1646397167)
    // The tap lambda is rebuilt only when st or scope changes; otherwise ListRow gets the same
    // remembered instance.
    val invalid = composer.changed(st) or composer.changedInstance(scope)
    var remembered = composer.rememberedValue()
    if (invalid || remembered == Composer.Empty) {
      remembered = { selectCategory(st, scope, cid) }
      composer.updateRememberedValue(remembered)
    }
    val tap = remembered as () -> Unit
    composer.endReplaceGroup()
    // Only the selected row receives the category focus requester, so focus lands on the current
    // category.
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
