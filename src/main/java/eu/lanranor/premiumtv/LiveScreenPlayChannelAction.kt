package eu.lanranor.premiumtv

/**
 * Click handler for one channel row; shown and index give the full-screen player its list and
 * starting position.
 */
internal class LiveScreenPlayChannelAction(
  private val repo: Repo,
  private val ch: Item,
  private val isSel: Boolean,
  private val player: PlayerHolder,
  private val nav: Nav,
  private val shown: List<Item>,
  private val index: Int,
  private val st: LiveState,
) : Function0<Unit> {
  override fun invoke() {
    val url = repo.url(ch)
    // a second click on the channel already playing opens the full-screen player
    if (isSel && player.currentUrl == url) {
      nav.go(Screen.PlayLive(shown, index))
    } else {
      st.selected = ch
      player.play(url)
    }
  }
}
