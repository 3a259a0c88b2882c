/*
 * Captures one programme details call, from the EpgProgramme and its repository to the focus,
 * scroll and callback arguments. When invoked, it forwards them with the received composer and
 * changed value to restartProgrammeDetails.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// Recomposes the programme details with the arguments captured from its last composition.
class ProgrammeDetailsRestart(
    val programme: EpgProgramme,
    val channelId: String,
    val repository: ProgrammeMetadataRepository,
    val subtitle: String,
    val focusRequester: FocusRequester,
    val loadChannelItems: FocusRequester,
    val query: ScrollState,
    val loadAllGroups: Int,
    val mode: Int,
    val channelListMode: () -> Unit,
    val channelListState: () -> Unit,
    val focusRequesters: () -> Unit,
    val modifier: Modifier,
    val playbackState: Int,
    val selectedItemId: Int,
    val showPlayerList: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Argument order must mirror the property list. focusRequester and loadChannelItems are
        // both FocusRequester, the three () -> Unit fields are interchangeable by type, and five
        // Int fields sit in separate positions, so a misordered call still compiles.
        restartProgrammeDetails(
            programme,
            channelId,
            repository,
            subtitle,
            focusRequester,
            loadChannelItems,
            query,
            loadAllGroups,
            mode,
            channelListMode,
            channelListState,
            focusRequesters,
            modifier,
            playbackState,
            selectedItemId,
            showPlayerList,
            composer,
            changed
        )
    }
}
