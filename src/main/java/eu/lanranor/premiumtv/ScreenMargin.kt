package eu.lanranor.premiumtv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Marge d'écran courante, en pourcentage.
 */
object ScreenMargin {

    /** Paliers de marge proposés ; 0 = aucune marge. */
    val CHOICES = listOf(0, 3, 5, 8)

    /**
     * This is Compose state, so readers recompose when it changes. It starts at 0, meaning no
     * margin.
     */
    var percent: Int by mutableStateOf(0)
}
