/*
 * Enumerates four EPG load states: idle, loading, loaded and failed.
 */
package eu.zallerex.tvplayer

internal enum class IptvEpgLoadState {
    IDLE,
    LOADING,
    LOADED,
    FAILED
}
