/*
 * Binds one channel to a click callback, giving a no-argument function.
 */
package eu.zallerex.tvplayer

internal class ChannelClick(
    private val onChannelClick: (IptvChannel) -> Unit,
    private val channel: IptvChannel
) : () -> Unit {
    override fun invoke() {
        onChannelClick(channel)
    }
}
