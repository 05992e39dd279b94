package eu.lanranor.premiumtv

import android.util.Log
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.launch

@Composable
fun UpdateBox(lic: Cloud.SyncResult, updater: Updater, requester: FocusRequester) {
    val scope = rememberCoroutineScope()
    // Progress is a fraction from 0 to 1. For example, 0.427 shows as "42 %" because toInt
    // truncates.
    val progress = updater.progress
    // While a download runs the label shows its progress, otherwise the offered version
    val label = if (progress != null) {
        "Téléchargement… ${(progress * 100).toInt()} %"
    } else {
        "Mettre à jour (version ${lic.updateName})"
    }

    GoldButton(
        text = label,
        icon = Icons.Outlined.Refresh,
        enabled = true,
        requester = requester,
        onClick = {
            scope.launch {
                val url = lic.updateUrl!!
                // The per-chunk callback only logs. The button label follows updater.progress
                // instead.
                val result = updater.downloadAndInstall(url) { percent ->
                    Log.i(TAG, "Update download: ${percent * 100f}%")
                }
                when (result) {
                    InstallResult.Failed -> {
                        // Clearing progress brings the label back to the version text, so the same
                        // button can start a retry.
                        updater.clearProgress()
                        Toast.makeText(
                            App.get(),
                            "Téléchargement échoué, réessaie",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    InstallResult.NeedsInstallPermission -> {
                        updater.clearProgress()
                        Toast.makeText(
                            App.get(),
                            "Autorise l'installation puis relance la mise à jour",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    // The system installer has taken over, so progress is left as it is.
                    InstallResult.InstallerOpened -> "fine"
                }
            }
        }
    )
}
