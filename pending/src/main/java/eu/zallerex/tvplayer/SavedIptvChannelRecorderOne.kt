/*
 * A suspend callback that forwards each saved channel URL, with the shared checkpoint reference
 * and repository, to EpgRepository.recordSavedIptvChannel.
 */
package eu.zallerex.tvplayer

import kotlin.jvm.internal.Ref

internal class SavedIptvChannelRecorderOne(
    private val activeCheckpoint: Ref.ObjectRef<EpgUpdateCheckpoint.State>,
    private val repository: EpgRepository,
) : suspend (String) -> Unit {
    override suspend fun invoke(savedUrl: String) {
        EpgRepository.recordSavedIptvChannel(activeCheckpoint, repository, savedUrl)
    }
}
