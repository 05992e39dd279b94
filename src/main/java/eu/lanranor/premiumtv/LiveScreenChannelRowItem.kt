package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

class LiveScreenChannelRowItem(
  private val items: List<Item>,
  private val st: LiveState,
  private val favs: Set<String>,
  private val selFocus: FocusRequester,
  private val repo: Repo,
  private val player: PlayerHolder,
  private val nav: Nav,
  private val shown: List<Item>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
    // change flags for the item scope and the index
    var it = changed
    // Bits in 6 describe itemScope and bits in 48 describe index; unset ones are filled in by
    // comparing with the last composition.
    if ((changed and 6) == 0) {
      it = changed or (if (composer.changed(itemScope)) 4 else 2)
    }
    if ((changed and 48) == 0) {
      it = it or (if (composer.changed(index)) 32 else 16)
    }
    if ((it and 147) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) traceEventStart(-1091073711, it, -1,
        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)"
    )
    val ch = items[index]
    composer.startReplaceGroup(-496567252)
    // Selection compares ids, so a different Item instance with the same id still counts as
    // selected.
    val isSel = st.selected?.id == ch.id
    // Favourites are looked up by ch.key, not by ch.id.
    val isFav = favs.contains(ch.key)
    composer.startReplaceGroup(1646559948)
    val invalid = composer.changedInstance(repo) or composer.changed(ch) or composer.changed(isSel) or
      composer.changedInstance(player) or composer.changedInstance(nav) or composer.changedInstance(shown)
    // The index counts as changed when its flags say so, or when they are uncertain and the
    // composer sees a new value. The action captures index for the full-screen list.
    val invalidWithIndex = ((((it and 112) xor 48) > 32 && composer.changed(index)) || (it and 48) == 32) or
      invalid or composer.changed(st)
    var remembered = composer.rememberedValue()
    // Rebuilding also picks up isSel, so the second-click check uses the current selection.
    if (invalidWithIndex || remembered == Composer.Empty) {
      remembered = LiveScreenPlayChannelAction(
        repo= repo, ch= ch, isSel= isSel, player= player, nav= nav, shown= shown, index= index, st=
          st
      )
      composer.updateRememberedValue(remembered)
    }
    val tap = remembered as () -> Unit
    composer.endReplaceGroup()
    // Only the selected channel receives the focus requester.
    ChannelRow(
      ch = ch,
      isFav = isFav,
      isSelected = isSel,
      focus = if (isSel) selFocus else null,
      onClick = tap,
      `$composer` = composer,
      `$changed` = 0,
    )
    composer.endReplaceGroup()
    if (isTraceInProgress()) traceEventEnd()
  }
}
