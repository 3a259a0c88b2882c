/*
 * Holds every argument of one channel list pane call as a property. When invoked as a (Composer,
 * Int) -> Unit function, it passes them to restartChannelListPane along with the composer and
 * changed value it receives. The class keeps no other state and does no work of its own.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer

// Recomposes the channel list pane with the arguments captured from its last composition.
class ChannelListPaneRestart(
    val items: List<IptvEpgProgrammeItemUi>,
    val selectedCatchupItemId: Boolean,
    val archiveDaysText: IptvStorage.DisplayMetadata?,
    val country: Map<String, IptvStorage.DisplayMetadata>,
    val favoriteChannelIds: Map<String, IptvStorage.DisplayMetadata>,
    val recordingChannelIds: Map<String, IptvStorage.DisplayMetadata>,
    val groupedChannels: IptvGroupedChannelList,
    val query: String,
    val channel: (IptvChannel) -> Unit,
    val channelListMode: IptvCountry,
    val channelListState: IptvChannel,
    val focusRequesters: IptvChannelListMode,
    val mode: EpgDataStatus,
    val selectedChannel: Boolean,
    val playbackState: List<IptvProgrammeReminder>,
    val selectedReleaseIds: Set<String>,
    val onDismiss: () -> Unit,
    val onLiveTv: (IptvChannel) -> Unit,
    val onSearchRequested: (IptvChannel) -> Unit,
    val onSubscribe: (IptvChannel) -> Unit,
    val onCatchup: (String) -> Unit,
    val onArchiveSelected: (IptvChannel, IptvEpgProgrammeItemUi) -> Unit,
    val onClose: Int,
    val index: Int,
    val rowIndex: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // The arguments are positional and follow the constructor order exactly. Several share a
        // type, such as the three Map<String, IptvStorage.DisplayMetadata> fields and the trailing
        // onClose, index and rowIndex Int values, so a swapped pair would still compile while
        // feeding the wrong value to restartChannelListPane.
        restartChannelListPane(
            items,
            selectedCatchupItemId,
            archiveDaysText,
            country,
            favoriteChannelIds,
            recordingChannelIds,
            groupedChannels,
            query,
            channel,
            channelListMode,
            channelListState,
            focusRequesters,
            mode,
            selectedChannel,
            playbackState,
            selectedReleaseIds,
            onDismiss,
            onLiveTv,
            onSearchRequested,
            onSubscribe,
            onCatchup,
            onArchiveSelected,
            onClose,
            index,
            rowIndex,
            composer,
            changed
        )
    }
}
