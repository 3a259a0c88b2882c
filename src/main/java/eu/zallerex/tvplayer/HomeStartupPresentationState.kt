/*
 * Lists four startup presentation states: unresolved, empty, local IPTV, server-connected.
 */
package eu.zallerex.tvplayer

internal enum class HomeStartupPresentationState {
    UNRESOLVED,
    EMPTY,
    LOCAL_IPTV,
    SERVER_CONNECTED,
}
