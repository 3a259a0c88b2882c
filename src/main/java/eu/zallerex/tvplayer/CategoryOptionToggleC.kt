/*
 * Builds a callback that toggles a filter dialog option by passing the shared state map to
 * toggleOption.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal fun categoryOptionToggleC(
    selectedOptions: SnapshotStateMap<String, Boolean>,
): (MediathekFilterDialogOption) -> Unit = { option ->
    toggleOption(selectedOptions, option)
}
