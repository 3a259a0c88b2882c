package eu.zallerex.tvplayer

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun appendProgrammesToStagingJournal(
    journalFile: File,
    channelId: String,
    programmes: List<EpgProgramme>,
    displayNames: Set<String>
) {
        /*
         * Hängt jeden verarbeiteten Batch als eigenen Block an ein temporäres
         * Staging-File an. Ein neues File erhält zuvor Kopfdaten mit Kanal-ID
         * und Anzeigenamen.
         */
        journalFile.parentFile?.let { parent ->
            if (!parent.exists() && !parent.mkdirs()) throw IOException("Das EPG-Staging-Verzeichnis konnte nicht erstellt werden.")
        }
        val journalState = journalFile.absolutePath
        val appendToExistingJournal = journalFile.isFile && journalFile.length() > 0L
        if (appendToExistingJournal) {
            // Repair and header check run only when the file length differs from the length
            // recorded after the last successful append here.
            if (EpgStorage.validatedStagingJournalLengths[journalState] != journalFile.length()) EpgStorage.repairStagingJournalAndValidateHeader(journalFile, channelId)
        }
        val normalizedProgrammes = programmes.mapNotNull { programme -> EpgStorage.normalizeProgramme(programme, channelId) }
        // An empty batch after normalization returns before the journal file is opened, so no
        // header-only file is created.
        if (normalizedProgrammes.isEmpty()) return
        val payload = ByteArrayOutputStream()
        DataOutputStream(BufferedOutputStream(payload)).use { output ->
            output.writeInt(normalizedProgrammes.size)
            normalizedProgrammes.forEachIndexed { index, programme ->
                coroutineContext.ensureActive()
                output.writeLong(programme.startEpochMillis)
                output.writeLong(programme.stopEpochMillis)
                EpgStorage.writeString(output, programme.title)
                EpgStorage.writeString(output, programme.description)
                EpgStorage.writeString(output, programme.titleLanguage)
                EpgStorage.writeString(output, programme.descriptionLanguage)
                // Yields every 512 programmes, starting with the first (index 0).
                if (index % 512 == 0) EpgProcessingDispatcher.cooperate()
            }
            output.flush()
        }
        val encodedPayload = payload.toByteArray()
        // The whole block is encoded in memory first so its byte length can prefix it; empty
        // blocks or blocks over 64,000,000 bytes fail before the file is touched.
        if (encodedPayload.isEmpty() || encodedPayload.size > 64_000_000) throw IOException("Ein EPG-Staging-Block überschreitet das erlaubte Limit.")
        DataOutputStream(BufferedOutputStream(FileOutputStream(journalFile, appendToExistingJournal))).use { output ->
            if (!appendToExistingJournal) {
                output.writeInt(1162889777)
                output.writeInt(1)
                EpgStorage.writeString(output, channelId)
                // Names are trimmed and cut to 256 characters, blanks and duplicates are dropped,
                // and at most 256 are kept; " A " and "A" become one entry.
                val safeDisplayNames = displayNames.asSequence()
                    .map { displayName -> displayName.trim().take(256) }
                    .filter { displayName -> displayName.isNotBlank() }
                    .distinct()
                    .take(256)
                    .toList()
                output.writeInt(safeDisplayNames.size)
                safeDisplayNames.forEach { displayName -> EpgStorage.writeString(output, displayName) }
            }
            output.writeInt(encodedPayload.size)
            output.write(encodedPayload)
            output.flush()
        }
        // Recording the new length lets the next append skip the repair.
        EpgStorage.validatedStagingJournalLengths[journalState] = journalFile.length()
    }
