/*
 * Invoking it calls the click callback with the bound channel.
 */
package eu.zallerex.tvplayer

private class ChannelClickAction(
    private val onChannelClick: (IptvChannel) -> Unit,
    private val channel: IptvChannel,
) : () -> Unit {
    override fun invoke() {
        onChannelClick(channel)
    }
}
