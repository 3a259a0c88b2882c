package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object EpgStorage {

    enum class EpgDataSource {
        SERVER,
        LOCAL
    }

    private suspend fun rebuildActiveDataLegacy(
        context: Context,
        onProgress: (Int) -> Unit = {}
    ) {
        val serverSourceFile = sourceDataFile(context, EpgDataSource.SERVER)
        val localSourceFile = sourceDataFile(context, EpgDataSource.LOCAL)
        val legacyActiveFile = activeDataFile(context)

        val sourceFiles = listOf(serverSourceFile, localSourceFile)
            .filter { file -> file.isFile && file.length() > 0 }
            .let { files ->
                if (
                    files.size == 1 &&
                    legacyActiveFile.isFile &&
                    legacyActiveFile.length() > 0
                ) {
                    // With only one source file, the legacy active file is merged in as well.
                    files + legacyActiveFile
                } else {
                    files
                }
            }

        // When no source file has content, return here so the existing active data is kept rather
        // than replaced with an empty rebuild.
        if (sourceFiles.isEmpty()) {
            Log.w(
                "EpgStorageCheck",
                "Aktiver EPG-Bestand bleibt erhalten, weil keine Quelldateien für " +
                    "einen sicheren Neuaufbau verfügbar sind: " +
                    "activePath=${activeChannelsDirectory(context).absolutePath}, " +
                    "serverSourceExists=${serverSourceFile.isFile && serverSourceFile.length() > 0}, " +
                    "localSourceExists=${localSourceFile.isFile && localSourceFile.length() > 0}, " +
                    "legacyActiveExists=${legacyActiveFile.isFile && legacyActiveFile.length() > 0}"
            )

            return
        }

        // Insertion order keeps channels in the order first seen.
        val channelPrograms = linkedMapOf<String, EpgChannelPrograms>()

        sourceFiles.forEachIndexed { index, sourceFile ->
            val sourceChannels = withContext(Dispatchers.IO) {
                readChannelPrograms(sourceFile)
            }

            sourceChannels.forEach { sourceChannel ->
                val existingChannel = channelPrograms[sourceChannel.epgChannelId]

                channelPrograms[sourceChannel.epgChannelId] = if (existingChannel == null) {
                    sourceChannel
                } else {
                    val mergedDisplayNames = (
                        existingChannel.displayNames +
                            sourceChannel.displayNames
                        ).toCollection(LinkedHashSet())

                    // List equality keys on all four fields, so the first copy seen wins: server
                    // before local before legacy.
                    val seenProgrammeKeys = mutableSetOf<List<Any?>>()

                    // Drops programmes with the same start, stop, title and description.
                    val mergedProgrammes = (
                        existingChannel.programmes +
                            sourceChannel.programmes
                        )
                        .filter { programme ->
                            seenProgrammeKeys.add(
                                listOf(
                                    programme.startEpochMillis,
                                    programme.stopEpochMillis,
                                    programme.title,
                                    programme.description
                                )
                            )
                        }
                        .sortedBy { programme -> programme.startEpochMillis }

                    // For a channel id seen before, fields other than names and programmes stay
                    // from the earlier source.
                    existingChannel.copy(
                        displayNames = mergedDisplayNames,
                        programmes = mergedProgrammes
                    )
                }
            }

            // Reading covers 0..25 of the progress; with two files it reports 12, then 25.
            onProgress(
                ((index + 1) * 25 / sourceFiles.size.coerceAtLeast(1))
                    .coerceIn(0, 25)
            )
        }

        val mergedChannels = channelPrograms.values.toList()

        // Write progress is mapped onto 25..100, so a saveProgress of 50 reports 25 + 37 = 62.
        writeActiveChannelDirectory(
            context = context,
            channelPrograms = mergedChannels,
            onProgress = { saveProgress ->
                onProgress(25 + (saveProgress * 75 / 100).coerceIn(0, 75))
            }
        )

        // The legacy file is removed only after the new directory has been written, so a failed
        // write leaves it in place for the next rebuild.
        withContext(Dispatchers.IO) {
            removeLegacyActiveFile(legacyActiveFile)
        }

        onProgress(100)
    }

}
