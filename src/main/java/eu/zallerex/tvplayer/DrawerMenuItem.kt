/*
 * Describes one drawer entry: target screen, icon, and title as optional resource id or fallback
 * text.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.graphics.vector.ImageVector

data class DrawerMenuItem(
    val targetScreen: Screen,
    val icon: ImageVector,
    val titleResource: Int? = null,
    val fallbackTitle: String = ""
)
