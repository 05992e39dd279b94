package eu.lanranor.premiumtv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Code de version pour lequel l'alerte de mise à jour a été refermée.
 */
object UpdatePrompt {
    /**
     * 0 means no dismissal has been recorded. As Compose state, changes recompose its readers.
     */
    var dismissedCode by mutableStateOf(0)
}
