/*
 * Hands the sync result's update URL to the updater's downloadAndInstall call and suspends until
 * that call returns.
 */
package eu.lanranor.premiumtv

suspend fun downloadUpdate(updater: Updater, update: Cloud.SyncResult) {
    updater.downloadAndInstall(update.updateUrl)
}
