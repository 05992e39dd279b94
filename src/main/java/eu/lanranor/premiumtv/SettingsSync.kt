/*
 * Syncs the repo, then shows a short toast with the sync error, an available update, or a
 * current-version notice.
 */
package eu.lanranor.premiumtv

import android.content.Context
import android.widget.Toast

// Synchro manuelle + vérification de la version, depuis les Réglages.
internal suspend fun settingsSync(repo: Repo, context: Context) {
    val err = repo.sync()
    val license = repo.license
    // A sync error wins over any update notice, and a null license counts as up to date.
    val msg = if (err != null) "Serveur injoignable : $err"
    else if (license?.hasUpdate == true) "Version ${license.updateName} disponible"
    else "Tu as déjà la dernière version"
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
