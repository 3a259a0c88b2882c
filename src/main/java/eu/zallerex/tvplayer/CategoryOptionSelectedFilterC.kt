package eu.zallerex.tvplayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Same predicate as categoryOptionSelectedFilter, bound to the given map.
 */
private fun categoryOptionSelectedFilterC(
    selectedOptions: SnapshotStateMap<String, Boolean>,
): (MediathekFilterDialogOption) -> Boolean = { option ->
    isSelected(selectedOptions, option)
}
