package eu.lanranor.premiumtv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester

/**
 * Supplies the channel column's lazy-list content by forwarding the captured list, state,
 * favourites, focus, repo, player and navigation to channelListContent.
 */
class LiveScreenChannelList(
  private val list: List<Item>,
  private val state: LiveState,
  private val set: Set<String>,
  private val requester: FocusRequester,
  private val repo: Repo,
  private val holder: PlayerHolder,
  private val nav: Nav,
) : Function1<LazyListScope, Any?> {
  override fun invoke(listScope: LazyListScope): Any = channelListContent(
    list,
    state,
    set,
    requester,
    repo,
    holder,
    nav,
    listScope,
  )
}
