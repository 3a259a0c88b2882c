/*
 * Tracks programme-parsing progress in a checkpoint shared by reference with the caller, and
 * persists it for the server source at most once per two seconds using a shared nanosecond
 * timestamp.
 */
package eu.zallerex.tvplayer

import kotlin.collections.emptySet
import kotlin.jvm.internal.Ref

internal class ProgrammeCheckpointSaver(
    private val activeCheckpoint: Ref.ObjectRef<EpgUpdateCheckpoint.State>,
    private val lastProgrammeCheckpointSavedAtNanos: Ref.LongRef,
    private val repository: EpgRepository,
) : suspend (Long, Int) -> Unit {
    override suspend fun invoke(
        programmeCheckpointOffset: Long,
        storedProgrammeCount: Int,
    ) {
        val currentCheckpoint = activeCheckpoint.element
        // The in-memory state is updated even when the save below is skipped, so the next save
        // carries the newest offset and count.
        activeCheckpoint.element = currentCheckpoint.copy(
            phase = EpgUpdateCheckpoint.Phase.PARSING,
            channelCheckpointOffset = 0,
            channelsCompleted = 1,
            parsedChannelIds = emptySet(),
            addedChannelUrls = emptySet(),
            programmeCheckpointOffset = programmeCheckpointOffset,
            storedProgrammeCount = storedProgrammeCount,
            updatedAtMillis = System.currentTimeMillis(),
        )
        // A stored zero means nothing has been saved yet, so the first call always saves; a save
        // at 1.0 s followed by a call at 2.5 s returns early.
        val now = System.nanoTime()
        // Persist the checkpoint at most once every two seconds
        if (
            lastProgrammeCheckpointSavedAtNanos.element != 0L &&
            now - lastProgrammeCheckpointSavedAtNanos.element < 2_000_000_000L
        ) {
            return
        }
        lastProgrammeCheckpointSavedAtNanos.element = now
        EpgUpdateCheckpoint.save(
            repository.applicationContext,
            EpgStorage.EpgDataSource.SERVER,
            activeCheckpoint.element,
        )
    }
}
