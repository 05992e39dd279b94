/*
 * Syncs the repo silently, and any returned error is discarded.
 */
package eu.lanranor.premiumtv

internal suspend fun startScreenSync(repo: Repo) {
    repo.sync()
}
