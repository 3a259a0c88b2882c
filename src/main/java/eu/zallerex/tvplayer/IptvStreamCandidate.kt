/*
 * Pairs a server URL with a stream URL as one candidate.
 */
package eu.zallerex.tvplayer

data class IptvStreamCandidate(val serverUrl: String, val streamUrl: String)
