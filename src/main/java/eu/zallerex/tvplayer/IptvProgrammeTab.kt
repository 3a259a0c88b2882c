/*
 * Two tab choices for a programme view: live or archive.
 */
package eu.zallerex.tvplayer

internal enum class IptvProgrammeTab {
    LIVE,
    ARCHIVE
}
