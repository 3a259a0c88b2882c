/*
 * Holds an app's package name, label and an optional icon bitmap.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.graphics.ImageBitmap

internal data class InstalledAppEntry(val packageName: String, val label: String, val icon: ImageBitmap?)
