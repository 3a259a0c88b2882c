/*
 * Enumerates fullscreen overlay kinds: none, bottom, channels, countries or programme.
 */
package eu.zallerex.tvplayer

internal enum class IptvFullscreenOverlay {
    NONE,
    BOTTOM,
    CHANNELS,
    COUNTRIES,
    PROGRAMME
}
