package eu.zallerex.tvplayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Binds toggleOption to this selection map as a per-option callback.
 */
private fun categoryOptionToggle(
    selectedOptions: SnapshotStateMap<String, Boolean>,
): (MediathekFilterDialogOption) -> Unit = { option ->
    toggleOption(selectedOptions, option)
}
