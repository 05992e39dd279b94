package eu.lanranor.premiumtv

import androidx.compose.runtime.DisposableEffectResult

/** Sauvegarde la position VOD à la sortie de la composition. */
class SavePositionOnDispose(
    private val repo: Repo,
    private val item: Item,
    private val holder: PlayerHolder,
) : DisposableEffectResult {
    override fun dispose() {
        // A duration of 0 is passed when it is unknown.
        repo.savePosition(item, holder.positionMs(), holder.durationMs())
    }
}
