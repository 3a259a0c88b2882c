/*
 * Names the two levels of the IPTV view: country and channel.
 */
package eu.zallerex.tvplayer

enum class IptvViewLevel { COUNTRY, CHANNEL }
