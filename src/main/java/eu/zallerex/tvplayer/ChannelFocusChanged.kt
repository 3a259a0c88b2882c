/*
 * Reports a focus target of area CHANNEL, keyed by channelId, for one bound channel.
 */
package eu.zallerex.tvplayer

private class ChannelFocusChanged(
    private val onFocusChanged: (IptvFocusTarget) -> Unit,
    private val channel: IptvChannel
) : () -> Unit {
    override fun invoke() {
        onFocusChanged(IptvFocusTarget(IptvFocusArea.CHANNEL, channel.channelId))
    }
}
