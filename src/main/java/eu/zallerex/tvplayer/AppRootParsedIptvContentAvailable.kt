package eu.zallerex.tvplayer

/** True when any parsed country in the channel list has at least one channel. */
internal suspend fun AppRootParsedIptvContentAvailable(
    channelListJson: String
): Boolean = IptvChannelListParser.parseCountries(channelListJson).any { it.channels.isNotEmpty() }
