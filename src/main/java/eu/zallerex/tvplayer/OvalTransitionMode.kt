/*
 * Two oval transition variants: covering from the bottom or revealing from it.
 */
package eu.zallerex.tvplayer

internal enum class OvalTransitionMode {
    COVER_FROM_BOTTOM,
    REVEAL_FROM_BOTTOM,
}
