/*
 * Holds a snapshot of EPG update progress and renders it in Compose as one localized line
 * combining the stage label, an optional source position and a percentage.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

data class EpgUpdateProgress(
    val stage: EpgUpdateStage = EpgUpdateStage.PREPARING,
    val percent: Int = 0,
    val sourceIndex: Int = 1,
    val sourceCount: Int = 1
) {
    @Composable
    fun displayText(): String {
        val safeSourceCount = sourceCount.coerceAtLeast(1)
        // Source text appears only for more than one source, with the index clamped into range; a
        // single source yields empty text.
        val sourceText = if (safeSourceCount > 1) {
            stringResource(
                R.string.epg_progress_source,
                sourceIndex.coerceIn(1, safeSourceCount),
                safeSourceCount
            )
        } else {
            ""
        }
        // Percent is clamped to 0..100 and padded to two digits, so 5 becomes "05" and 150 becomes
        // "100".
        return stringResource(
            R.string.epg_progress_text,
            stringResource(stage.labelRes),
            sourceText,
            percent.coerceIn(0, 100).toString().padStart(2, '0')
        )
    }
}
