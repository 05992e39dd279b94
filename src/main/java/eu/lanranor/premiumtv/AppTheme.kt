package eu.lanranor.premiumtv

import androidx.compose.ui.graphics.Color

/** Thème de couleurs ; label est le nom montré dans les Paramètres. */
data class AppTheme(
    val id: String,
    val label: String,
    val main: Color,
    val light: Color,
    val dark: Color,
    val deep: Color,
    val tile1: Color,
    val tile2: Color,
    val glow1: Color,
    val glow2: Color,
    val bg: Color = Color(0xFF0B0B0B),
    val glow3: Color? = null,
)
