package eu.lanranor.premiumtv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Adaptateur LazyItemScope.(Int). */
private class PlaylistItemContent(
    private val items: List<Playlist>,
    private val repo: Repo,
    private val nav: Nav,
    private val playlists: List<Playlist>,
    private val first: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : @Composable() ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Selection compares ids, not objects, so an equal-id copy of the current playlist still
        // shows as selected.
        val sel = repo.playlist?.id == p.id
        Row(
            Modifier.padding(vertical = 3.0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Rebuilt only when repo, p or nav changes, not on every recomposition.
            val selectAction = remember(repo, p, nav) { PlaylistSelectAction(repo, p, nav) }
            // playlists must not be empty, since first() throws; only the first playlist's box
            // gets the focus requester.
            TvBox(
                selectAction,
                Modifier.weight(1.0f),
                1.0f,
                if (p == playlists.first()) first else null,
                contentSlot = PlaylistBoxContent(sel, p)
            )
            Spacer(
                Modifier.width(8.0.dp)
            )
            val deleteAction = remember<() -> Unit>(coroutineScope, repo, p, context) {
                {
                    // Removal suspends, so it runs in the coroutine scope rather than inside the
                    // click callback.
                    coroutineScope.launch {
                        try {
                            repo.removePlaylist(p)
                            Toast.makeText(context, "Playlist supprimée", Toast.LENGTH_SHORT)
                                .show()
                        } catch (e: Exception) {
                            // Any removal exception ends here as a long toast and is not rethrown.
                            Toast.makeText(context, "Erreur : ${e.message}", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }
            }
            TvBox(
                deleteAction,
                Modifier.size(42.0.dp),
                contentSlot = ComposableSingletonsOtherScreens.lambda1
            )
        }
    }
}
