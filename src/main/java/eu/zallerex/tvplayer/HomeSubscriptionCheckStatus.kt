/*
 * Lists four subscription-check states: idle, checking, still expired, failed.
 */
package eu.zallerex.tvplayer

enum class HomeSubscriptionCheckStatus {
    IDLE,
    CHECKING,
    STILL_EXPIRED,
    FAILED,
}
