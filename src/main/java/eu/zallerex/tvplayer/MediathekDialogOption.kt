/*
 * Holds one dialog option as a key paired with a title to show.
 */
package eu.zallerex.tvplayer

private data class MediathekDialogOption(
    val key: String,
    val title: String
)
