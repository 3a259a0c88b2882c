/*
 * Gives the settings left column the shared system-information reader.
 */
package eu.zallerex.tvplayer

import android.content.Context

internal fun readSettingsLeftColumnInformation(context: Context): SettingsSystemInformation = readSettingsSystemInformation(context)
