/*
 * Forwards the incoming Boolean, together with the bound channel, to the favorite click callback.
 */
package eu.zallerex.tvplayer

private class FavoriteClickForwarder(
    private val onChannelFavoriteClick: (IptvChannel, Boolean) -> Unit,
    private val channel: IptvChannel,
) : (Boolean) -> Unit {
    override fun invoke(current: Boolean) {
        onChannelFavoriteClick(channel, current)
    }
}
