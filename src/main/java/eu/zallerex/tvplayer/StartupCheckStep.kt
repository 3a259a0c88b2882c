/*
 * Lists the stages of the startup check in declaration order, from IDLE to FINISHED.
 */
package eu.zallerex.tvplayer

enum class StartupCheckStep {
    IDLE,
    CHECK_NETWORK_AND_SERVER,
    READ_LOCAL_DATA,
    CHECK_USER_DEVICE,
    CHECK_IPTV_PLAYLIST,
    CHECK_MEDIATHEK,
    READ_UPDATED_DATA,
    CLEAR_INVALID_USER_DATA,
    FINALIZING,
    FINISHED
}
