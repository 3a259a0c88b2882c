/*
 * Holds one mutable flag that lives as long as the process.
 */
package eu.zallerex.tvplayer

object SplashState {
    var wasShown = false
}
