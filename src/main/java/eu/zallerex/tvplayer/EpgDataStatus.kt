/*
 * Enumerates four status values for EPG data, from unavailable to failed update.
 */
package eu.zallerex.tvplayer

enum class EpgDataStatus {
    NOT_AVAILABLE,
    UPDATING,
    AVAILABLE,
    UPDATE_FAILED
}
