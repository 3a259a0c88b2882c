/*
 * A suspend callback that hands each channel's parsed programmes to EpgStorage.stageSourceChannel,
 * with the fixed, possibly null staging directory and match index.
 */
package eu.zallerex.tvplayer

import java.io.File

internal class StageProgrammesAction(
    private val stagingDirectory: File?,
    private val channelMatchIndex: EpgStorage.IptvChannelMatchIndex,
) : suspend (EpgChannelPrograms) -> Unit {
    override suspend fun invoke(programs: EpgChannelPrograms) {
        EpgStorage.stageSourceChannel(stagingDirectory, channelMatchIndex, programs)
    }
}
