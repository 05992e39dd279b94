package eu.lanranor.premiumtv

/**
 * Click handler for one playlist row: it becomes the current playlist (its lists reload), then the
 * screen goes back.
 */
internal class PlaylistSelectAction(
    private val repo: Repo,
    private val p: Playlist,
    private val nav: Nav,
) : Function0<Unit> {
    override fun invoke() {
        repo.select(p)
        nav.back()
    }
}
