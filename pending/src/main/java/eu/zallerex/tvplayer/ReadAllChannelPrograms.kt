package eu.zallerex.tvplayer

import android.content.Context
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun readAllChannelPrograms(context: Context): ArrayList<EpgChannelPrograms> {
    return EpgStorage.activeChannelsDirectory(context)
        .walkTopDown()
        .filter { it.isFile && it.name.endsWith(".xml") }
        .sortedBy { it.absolutePath }
        .toList()
        .mapNotNullTo(ArrayList()) { file ->
            currentCoroutineContext().ensureActive()
            // Empty files are skipped; the channel id comes from the first programme, and display
            // names stay empty.
            EpgStorage.readStoredChannelProgrammes(file)
                .takeIf { it.isNotEmpty() }
                ?.let { programmes ->
                    EpgChannelPrograms(
                        channelId = programmes.first().epgChannelId,
                        displayNames = emptySet(),
                        programmes = programmes
                    )
                }
        }
}
