/*
 * Stores the arguments of one channel stream pane call, including the optional stream metadata in
 * label. It replays them through restartChannelStreamPane whenever it is invoked as a (Composer,
 * Int) -> Unit function, and keeps no state beyond these read-only properties.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer

// Recomposes the channel pane with stream details using the arguments captured from its last composition.
class ChannelStreamPaneRestart(
    val items: List<IptvEpgProgrammeItemUi>,
    val selectedCatchupItemId: Boolean,
    val archiveDaysText: IptvStorage.DisplayMetadata?,
    val label: IptvStorage.StreamMetadata?,
    val country: Map<String, IptvStorage.DisplayMetadata>,
    val favoriteChannelIds: Map<String, IptvStorage.DisplayMetadata>,
    val recordingChannelIds: Map<String, IptvStorage.DisplayMetadata>,
    val groupedChannels: IptvGroupedChannelList,
    val paddingValues: String,
    val selectedMovie: (IptvChannel) -> Unit,
    val onDeletePlaylist: IptvCountry,
    val channel: IptvChannel,
    val screen: Int,
    val channelListMode: IptvChannelListMode,
    val channelListState: EpgDataStatus,
    val focusRequesters: Boolean,
    val mode: List<IptvProgrammeReminder>,
    val selectedReleaseIds: Set<String>,
    val onOpenSettings: () -> Unit,
    val onQueryChanged: (IptvChannel) -> Unit,
    val onSubscribe: (IptvChannel) -> Unit,
    val onCatchup: (String, IptvEpgProgrammeItemUi?, IptvProgrammeCategory) -> Unit,
    val onArchiveSelected: (IptvChannel) -> Unit,
    val onClose: () -> Unit,
    val movieCategories: Int,
    val showPlayerList: Int,
    val rowIndex: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // The call is purely positional and must stay in step with the property order, followed by
        // composer and changed. The compiler would not notice if same-typed neighbours were
        // swapped, for example the four (IptvChannel) -> Unit callbacks, the three Map<String,
        // IptvStorage.DisplayMetadata> fields or the trailing movieCategories, showPlayerList and
        // rowIndex Int values.
        restartChannelStreamPane(
            items,
            selectedCatchupItemId,
            archiveDaysText,
            label,
            country,
            favoriteChannelIds,
            recordingChannelIds,
            groupedChannels,
            paddingValues,
            selectedMovie,
            onDeletePlaylist,
            channel,
            screen,
            channelListMode,
            channelListState,
            focusRequesters,
            mode,
            selectedReleaseIds,
            onOpenSettings,
            onQueryChanged,
            onSubscribe,
            onCatchup,
            onArchiveSelected,
            onClose,
            movieCategories,
            showPlayerList,
            rowIndex,
            composer,
            changed
        )
    }
}
