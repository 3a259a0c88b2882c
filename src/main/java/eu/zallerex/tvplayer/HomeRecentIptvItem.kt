/*
 * Holds one channel entry for display together with its current and next programme, a loading
 * flag, and the EPG lookup outcome: resolved channel id, file paths, programme count,
 * availability, reason and error.
 */
package eu.zallerex.tvplayer

data class HomeRecentIptvItem(
    val country: IptvCountry,
    val channel: IptvChannel,
    val channelListMode: String,
    val category: String,
    val logoUrl: String?,
    val currentProgramme: EpgProgramme?,
    val nextProgramme: EpgProgramme?,
    val programmeDataLoading: Boolean,
    val epgResolvedChannelId: String?,
    val epgRelativeFilePath: String?,
    val epgAbsoluteFilePath: String?,
    val epgProgrammeCount: Int,
    val epgProgrammeDataAvailable: Boolean,
    val epgDiagnosticReason: String,
    val epgErrorMessage: String?
)
