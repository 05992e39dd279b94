/*
 * Syncs the repo and reports the outcome in a short toast.
 */
package eu.lanranor.premiumtv

import android.content.Context
import android.widget.Toast

internal suspend fun syncPlaylistsAction(
    repo: Repo,
    context: Context
) {
    // A null result means the sync succeeded.
    val error = repo.sync()
    Toast.makeText(
        context,
        if (error == null) "Liste à jour" else "Serveur injoignable : $error",
        Toast.LENGTH_SHORT
    ).show()
}
