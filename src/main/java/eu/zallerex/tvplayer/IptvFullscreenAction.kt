/*
 * Enumerates fullscreen actions: none, exit, previous/next channel, play-pause, favorite and live.
 */
package eu.zallerex.tvplayer

internal enum class IptvFullscreenAction {
    NONE,
    EXIT_FULLSCREEN,
    PREVIOUS_CHANNEL,
    PLAY_PAUSE,
    NEXT_CHANNEL,
    FAVORITE,
    LIVE
}
