/*
 * Packages a channel selection as a no-argument function. The constructor captures the selected
 * channel, a coroutine scope and a set of MutableState holders, and invoking it hands all of them
 * to handleChannelSelection.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ChannelSelectionHandler(
    val channel: MutableState<Boolean>,
    val selectedChannel: IptvChannel,
    val scope: CoroutineScope,
    val countries: MutableState<Map<String, IptvStorage.DisplayMetadata>>,
    val groupedChannels: MutableState<IptvGroupedChannelList>,
    val channelListMode: MutableState<IptvChannelListMode>,
    val channelListState: MutableState<Boolean>,
    val favoriteChannels: MutableState<List<IptvChannel>>,
    val regularChannels: MutableState<List<IptvChannel>>,
    val favoriteGroups: MutableState<List<IptvChannelGroup>>,
    val regularGroups: MutableState<List<IptvChannelGroup>>,
    val listExpanded: MutableState<Boolean>,
    val customArchivePlaylistUrls: MutableState<Map<String, String>>
) : Function0<Unit> {
    override fun invoke() {
        // The holders themselves are passed, not their current values, so whatever
        // handleChannelSelection writes into them reaches every reader of the same state.
        // selectedChannel is a plain value fixed when the handler is built.
        handleChannelSelection(
            channel,
            selectedChannel,
            scope,
            countries,
            groupedChannels,
            channelListMode,
            channelListState,
            favoriteChannels,
            regularChannels,
            favoriteGroups,
            regularGroups,
            listExpanded,
            customArchivePlaylistUrls
        )
    }
}
