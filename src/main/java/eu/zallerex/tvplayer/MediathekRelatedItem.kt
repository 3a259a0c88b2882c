/*
 * Immutable record of one related entry; data class supplies equality, hashing and copy.
 */
package eu.zallerex.tvplayer

data class MediathekRelatedItem(
    val id: Int,
    val title: String,
    val poster: String,
    val category: String,
    val year: Int,
    val altName: String,
)
