package eu.lanranor.premiumtv

import android.content.Context
import android.widget.Toast

/**
 * Synchronise et signale par un toast un serveur injoignable
 * ou un appareil pas encore activé.
 */
suspend fun syncAndReport(repo: Repo, ctx: Context) {
    // A sync error wins; the activation notice appears only after a successful sync, and nothing
    // shows otherwise.
    val msg = repo.sync()?.let { "Serveur injoignable : $it" }
        ?: if (!repo.usable) "Pas encore activé" else null
    msg?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
}
