/*
 * Two levels that split the screens, with HOME as the only MAIN one.
 */
package eu.zallerex.tvplayer

enum class ScreenLevel {
    MAIN,
    SUB
}
