/*
 * Suspending wrapper that stages one channel's programmes into the staging directory, using the
 * given match index.
 */
package eu.zallerex.tvplayer

import java.io.File

private suspend fun stageSourceChannelSuspend(
    programs: EpgChannelPrograms,
    stagingDirectory: File,
    channelMatchIndex: EpgStorage.IptvChannelMatchIndex,
) {
    EpgStorage.stageSourceChannel(stagingDirectory, channelMatchIndex, programs)
}
