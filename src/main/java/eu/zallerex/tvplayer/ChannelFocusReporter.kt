/*
 * Invoking it reports a CHANNEL focus target, keyed by the bound channel's id, to the callback.
 */
package eu.zallerex.tvplayer

private class ChannelFocusReporter(
    private val onFocusChanged: (IptvFocusTarget) -> Unit,
    private val channel: IptvChannel,
) : () -> Unit {
    override fun invoke() {
        onFocusChanged(IptvFocusTarget(IptvFocusArea.CHANNEL, channel.channelId))
    }
}
