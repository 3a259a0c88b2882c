package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// This file is an excerpt of the EpgStorage object. It holds the part that writes the
// active channel directory, commits temporary EPG data and reads programmes for a channel.
// Members used here but declared in other parts:
// suspend fun writeTemporaryData(file: File, list: List<EpgChannelPrograms>, function: (Int) -> Unit = …)
// suspend fun readProgrammesForChannelInTimeRange(context: Context, channelName: String, channelId: String = "", rangeStartEpochMillis: Long, rangeEndEpochMillis: Long, programmeLimit: Int = 500): List<EpgProgramme>
// private suspend fun serverProgrammesOrNull(context: Context, channelId: String): List<EpgProgramme>?
// private fun playlistStorageKey(channelId: String): String
// private fun channelIdFileName(channelId: String): String
// private fun resolveChannelProgramsForIptvChannel(channelPrograms: List<EpgChannelPrograms>, channelName: String, epgChannelId: String): EpgChannelPrograms?
// private fun writeChannelXmlFile(targetFile: File, channelId: String, channelName: String, channelPrograms: EpgChannelPrograms)
// private fun validateChannelXmlFile(file: File)
// fun activeChannelsDirectory(context: Context): File
// fun temporaryChannelsDirectory(context: Context): File
// fun backupChannelsDirectory(context: Context): File
// private fun activeDataFile(context: Context): File
// fun normalizeChannelPrograms(channelPrograms: EpgChannelPrograms): EpgChannelPrograms?
// fun validateDataFile(file: File)
object EpgStorage {
    private const val CHANNEL_INDEX_FILE_NAME = "channel_index.dat"
    private const val CHANNEL_XML_DIRECTORY_NAME = "channels"
    private const val LOG_TAG = "EpgStorageCheck"

    enum class EpgDataSource {
        SERVER,
        LOCAL
    }

    private suspend fun writeActiveChannelDirectory(
        context: Context,
        channelPrograms: List<EpgChannelPrograms>,
        onProgress: (Int) -> Unit
    ) {
        // Entries that normalize to null are dropped. Sorting by name fixes the index order. If
        // nothing remains, this fails before the temporary directory is touched.
        val normalizedPrograms = channelPrograms
            .mapNotNull(::normalizeChannelPrograms)
            .sortedBy { it.channelName }
        if (normalizedPrograms.isEmpty()) throw IOException("Keine verwendbaren EPG-Senderdaten vorhanden.")

        val temporaryRoot = temporaryChannelsDirectory(context)
        val targetRoot = activeChannelsDirectory(context)
        val backupRoot = backupChannelsDirectory(context)
        withContext(Dispatchers.IO) { prepareTemporaryChannelsDirectory(temporaryRoot) }

        // The cancellation catch must stay before the Exception catch. CancellationException is
        // itself an Exception, so swapping them would delete the temporary directory on cancel.
        try {
            val iptvChannels = IptvChannelListParser.parseCountries(IptvStorage.readChannelListJson(context))
                .flatMap { country -> country.channels }
            val indexedPrograms = iptvChannels
                .mapNotNull { channel ->
                    resolveChannelProgramsForIptvChannel(normalizedPrograms, channel.channelName, channel.epgChannelId)
                        ?.let { programs -> Triple(playlistStorageKey(channel.channelId), channel.channelId, programs) }
                }
            if (indexedPrograms.isEmpty()) {
                throw IOException("Keine EPG-Daten konnten den IPTV-Sendern zugeordnet werden.")
            }

            // This is the progress divisor and is never zero.
            val totalPrograms = indexedPrograms.size.coerceAtLeast(1)
            indexedPrograms.forEachIndexed { index, (playlistKey, channelId, programs) ->
                currentCoroutineContext().ensureActive()
                val listFolder = File(File(temporaryRoot, playlistKey), CHANNEL_XML_DIRECTORY_NAME)
                // mkdirs returns false for an existing folder, so the exists check keeps a second
                // channel in the same playlist folder from failing.
                if (!listFolder.exists() && !listFolder.mkdirs()) {
                    throw IOException("Der EPG-Listenordner konnte nicht erstellt werden.")
                }
                val targetChannelFile = File(listFolder, channelIdFileName(channelId))
                // channelId comes from iptvChannels, so a match is always found. With duplicate
                // ids the first channel's name is used.
                val channel = iptvChannels.first { it.channelId == channelId }
                writeChannelXmlFile(
                    targetFile = targetChannelFile,
                    channelId = channelId,
                    channelName = channel.channelName,
                    channelPrograms = programs
                )
                validateChannelXmlFile(targetChannelFile)

                // Channel files fill 0–85 % with integer division. With 4 channels the steps are
                // 21, 42, 63, 85. The index reaches 90 and rotation reaches 100.
                val currentProgress = ((index + 1) * 85) / totalPrograms
                onProgress(currentProgress.coerceIn(0, 85))
            }

            // Abschließend wird der Senderindex ohne Programme geschrieben und validiert,
            // danach werden die Senderverzeichnisse getauscht.
            val temporaryIndexFile = File(temporaryRoot, CHANNEL_INDEX_FILE_NAME)
            // The index is written only after every channel file was written and validated, so a
            // valid index marks a complete temporary set. It keeps every normalized channel, with
            // its programmes emptied.
            writeTemporaryData(
                temporaryIndexFile,
                normalizedPrograms.map { programs -> programs.copy(programmes = emptyList()) }
            )
            validateDataFile(temporaryIndexFile)
            onProgress(90)

            // The active directory is replaced only after the index passed validation.
            withContext(Dispatchers.IO) {
                rotateChannelsDirectories(backupRoot = backupRoot, targetRoot = targetRoot, temporaryRoot = temporaryRoot)
            }

            onProgress(100)
        } catch (cancellation: CancellationException) {
            // Nicht löschen: Der temporäre Senderbestand bleibt für einen späteren Resume erhalten.
            Log.i(LOG_TAG, "EPG-Speicherphase wurde abgebrochen; der bereits sicher geschriebene temporäre Senderbestand bleibt für den nächsten Resume erhalten.")
            throw cancellation
        } catch (exception: Exception) {
            // Any other failure removes the partial temporary directory and rethrows the original
            // exception.
            withContext(Dispatchers.IO) { removeTemporaryChannelsDirectory(temporaryRoot) }
            throw exception
        }
    }

    suspend fun commitTemporaryData(context: Context, temporaryFile: File) {
        commitDataFile(temporaryFile, activeDataFile(context))
    }

    private suspend fun commitDataFile(temporaryFile: File, targetFile: File) {
        withContext(EpgProcessingDispatcher.dispatcher) {
            replaceDataFile(temporaryFile, targetFile)
        }
    }

    /**
     * Berechnet den nächsten geplanten Zeitpunkt für die EPG-Aktualisierung der angegebenen Quelle.
     */
    suspend fun calculateNextPlannedUpdateEpochMillis(context: Context, source: EpgDataSource): Long =
        withContext(EpgProcessingDispatcher.dispatcher) {
            nextPlannedUpdateEpochMillis(context, source)
        }

    /** Lädt alle gespeicherten EPG-Sender. */
    suspend fun readAllChannelPrograms(context: Context): List<EpgChannelPrograms> {
        return withContext(Dispatchers.IO) { readAllChannelProgramsFromStorage(context) }
    }

    /**
     * Liefert zuerst die Serverprogramme für die channel_id; ohne Serverdaten wird der lokale Bestand gelesen.
     */
    suspend fun readProgrammesForChannel(
        context: Context,
        channelName: String,
        channelId: String = ""
    ): List<EpgProgramme> {
        // With both keys blank, nothing is queried.
        if (channelName.isBlank() && channelId.isBlank()) return emptyList()

        // Any non-null server result wins, even an empty list. Only null falls back to the local
        // files.
        serverProgrammesOrNull(context, channelId)?.let { return it }

        return withContext(Dispatchers.IO) {
            readProgrammesForChannelLocally(context, channelId, channelName)
        }
    }

}
