/*
 * Click handler that forwards its captured channel unchanged to the favorite-channel callback.
 */
package eu.zallerex.tvplayer

internal class FavoriteChannelClickAction(
    private val onFavoriteChannelClick: (IptvChannel) -> Unit,
    private val channel: IptvChannel
) : () -> Unit {

    override fun invoke() {
        onFavoriteChannelClick(channel)
    }
}
