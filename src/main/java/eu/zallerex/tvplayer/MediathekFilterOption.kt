/*
 * Holds one filter value: the key it is stored under and its title.
 */
package eu.zallerex.tvplayer

data class MediathekFilterOption(
    val key: String,
    val title: String
)
