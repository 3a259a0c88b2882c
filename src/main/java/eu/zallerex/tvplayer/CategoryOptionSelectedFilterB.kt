/*
 * Builds a predicate that reports whether a filter dialog option is selected by passing the shared
 * state map to isSelected.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal fun categoryOptionSelectedFilterB(
    selectedOptions: SnapshotStateMap<String, Boolean>,
): (MediathekFilterDialogOption) -> Boolean = { option ->
    isSelected(selectedOptions, option)
}
