/*
 * Pairs a filter option with its popup column; focusKey reads "groupKey:optionKey".
 */
package eu.zallerex.tvplayer

internal data class MediathekFilterDialogOption(
    val column: MediathekFilterPopupColumn,
    val option: MediathekFilterOption
) {
    val focusKey: String = "${column.groupKey}:${option.key}"
}
