/*
 * Carries a serial's status fields as plain strings, kept exactly as supplied.
 */
package eu.zallerex.tvplayer

data class MediathekSerialStats(
    val postId: String,
    val status: String,
    val comment: String,
    val statusText: String,
)
