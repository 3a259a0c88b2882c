/*
 * Holds one actor's numeric id together with its name and original name.
 */
package eu.zallerex.tvplayer

data class MediathekFoundActor(
    val id: Int,
    val name: String,
    val originalName: String
)
