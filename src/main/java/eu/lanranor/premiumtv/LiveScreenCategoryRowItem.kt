package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class LiveScreenCategoryRowItem(
  private val items: List<Category>,
  private val st: LiveState,
  private val counts: Map<String, Int>,
  private val catFocus: FocusRequester,
  private val scope: CoroutineScope,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // change flags for the item scope and the index
    var it = changed
    // Bits in 6 describe itemScope and bits in 48 describe index; when the caller left them unset,
    // they are filled in by comparing with the last composition.
    if ((changed and 6) == 0) {
      it = (if (composer.changed(itemScope)) 4 else 2) or changed
    }
    if ((changed and 48) == 0) {
      it = it or (if (composer.changed(index)) 32 else 16)
    }
    // Skips only when the flags show itemScope and index unchanged and no forced recomposition.
    if ((it and 147) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) traceEventStart(-632812321, it, -1,
        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
    )
    val item = items[index]
    composer.startReplaceGroup(-500776432)
    val sel = st.categoryId == item.id
    val name = item.name
    // A category missing from counts shows 0 instead of failing.
    val count = (counts[item.id] ?: 0).toString()
    composer.startReplaceGroup(1646421254)
    // The tap action captures item, so it is rebuilt when item, st or scope changes.
    val invalid = composer.changed(st) or composer.changedInstance(scope) or composer.changed(item)
    var remembered = composer.rememberedValue()
    if (invalid || remembered == Composer.Empty) {
      remembered = LiveScreenSelectCategoryAction(item, st, scope)
      composer.updateRememberedValue(remembered)
    }
    val tap = remembered as () -> Unit
    composer.endReplaceGroup()
    // Only the selected category receives the focus requester.
    ListRow(
      name = name,
      count = count,
      sel = sel,
      focus = if (sel) catFocus else null,
      onFocus = null,
      onClick = tap,
      `$composer` = composer,
      `$changed` = 0,
      `$default` = 16,
    )
    composer.endReplaceGroup()
    if (isTraceInProgress()) traceEventEnd()
  }
}
