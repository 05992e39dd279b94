/*
 * Supplies UI colours. The theme-derived ones read a Compose state that starts at THEMES[0], so
 * anything reading them recomposes when theme is set. The remaining fixed colours never change.
 */
package eu.lanranor.premiumtv

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

object Gold {
    // Thème piloté par l'état Compose courant.
    private val themeState = mutableStateOf(THEMES[0])
    var theme: AppTheme
        get() = themeState.value
        set(v) { themeState.value = v }

    val main: Color get() = theme.main
    val light: Color get() = theme.light
    val dark: Color get() = theme.dark
    val deep: Color get() = theme.deep
    val tile1: Color get() = theme.tile1
    val tile2: Color get() = theme.tile2
    val glow1: Color get() = theme.glow1
    val glow2: Color get() = theme.glow2
    val glow3: Color? get() = theme.glow3
    val base: Color get() = theme.bg
    /**
     * Uses the theme's dark colour at roughly one-third opacity.
     */
    val line: Color get() = theme.dark.copy(alpha = 0.33f)
    val bg = Color(0xFF0B0B0B)
    val panel = Color(0xCC000000)
    val grey = Color(0xFFAAAAAA)
    val red = Color(0xFFDC2626)
}
