/*
 * Updates the in-memory EPG checkpoint to the parsing phase with the current counts on every call,
 * but writes it to storage only when the save interval has passed.
 */
package eu.zallerex.tvplayer

import android.content.Context
import kotlin.jvm.internal.Ref

private suspend fun saveProgrammeCheckpointIfDue(
    activeCheckpoint: Ref.ObjectRef<EpgUpdateCheckpoint.State>,
    urls: List<String>,
    sourceIndex: Int,
    lastProgrammeCheckpointSavedAtNanos: Ref.LongRef,
    context: Context,
    programmeCount: Long,
    channelCount: Int,
) {
    activeCheckpoint.element = activeCheckpoint.element.copy(
        phase = EpgUpdateCheckpoint.Phase.PARSING,
        sourceIndex = sourceIndex,
        sourceCount = urls.size,
        xmlBytes = emptySet(),
        xmlCached = emptySet(),
        parsedProgrammes = programmeCount,
        parsedChannels = channelCount,
    )
    // Zero means no save has happened yet, so the first call always saves. For example, a last
    // save at 1.0 s and now at 2.5 s gives 1.5e9 ns, which is under the limit, so this call is
    // skipped.
    val now = System.nanoTime()
    // Persist the checkpoint at most once every two seconds.
    if (
        lastProgrammeCheckpointSavedAtNanos.element == 0L ||
            now - lastProgrammeCheckpointSavedAtNanos.element >= 2_000_000_000L
    ) {
        lastProgrammeCheckpointSavedAtNanos.element = now
        EpgUpdateCheckpoint.save(context, EpgStorage.EpgDataSource.LOCAL, activeCheckpoint.element)
    }
}
