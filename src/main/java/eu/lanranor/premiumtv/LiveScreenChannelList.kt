/*
 * Holds the live screen's channel-list inputs, including the shown items, repo, player and
 * navigation, and forwards them with the LazyListScope to channelListContent on each call.
 */
package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester

class LiveScreenChannelList(
  private val shown: List<Item>,
  private val state: LiveState,
  private val favs: Set<String>,
  private val selFocus: FocusRequester,
  private val repo: Repo,
  private val player: PlayerHolder,
  private val nav: Nav,
) : Function1<LazyListScope, Any?> {
  override fun invoke(listScope: LazyListScope): Any = channelListContent(
    shown,
    state,
    favs,
    selFocus,
    repo,
    player,
    nav,
    listScope,
  )
}
