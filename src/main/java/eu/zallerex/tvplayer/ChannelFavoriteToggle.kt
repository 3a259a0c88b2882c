package eu.zallerex.tvplayer

/**
 * Binds the channel so the row only has to pass its new favorite state.
 * Binds one channel, so the card passes only the new favorite state.
 */
internal class ChannelFavoriteToggle(
    private val onChannelFavoriteClick: (IptvChannel, Boolean) -> Unit,
    private val channel: IptvChannel
) : (Boolean) -> Unit {
    override fun invoke(favorite: Boolean) {
        onChannelFavoriteClick(channel, favorite)
    }
}
