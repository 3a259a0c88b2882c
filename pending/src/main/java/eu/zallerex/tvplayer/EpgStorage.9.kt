package eu.zallerex.tvplayer

import android.content.Context
import android.util.Xml
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import org.xmlpull.v1.XmlPullParser

object EpgStorage {

    suspend fun resolveChannelFile(
        context: Context,
        channelId: String,
        requestedChannelName: String
    ): File? {
        val trimmedChannelId = channelId.trim()
        val directFile = directChannelFile(context, trimmedChannelId)
        if (trimmedChannelId.isNotEmpty() && directFile.isFile && directFile.length() > 0L) {
            return directFile
        }

        if (trimmedChannelId.isNotEmpty()) {
            val fileName = channelIdFileName(trimmedChannelId)
            activeChannelsDirectory(context).walkTopDown().firstOrNull { file ->
                file.isFile &&
                    file.name == fileName &&
                    file.parentFile?.name == "channels" &&
                    file.length() > 0L
            }?.let { return it }
        }

        // Fall back to the channel index and pick the best matching EPG channel id.
        val epgChannelId = resolveBestEpgChannelIdFromFile(
            activeChannelIndexFile(context),
            requestedChannelName
        ) ?: return null
        val channelFile = File(activeChannelsDirectory(context), channelFileName(epgChannelId))
        return if (channelFile.isFile && channelFile.length() > 0L) channelFile else null
    }

    private fun directChannelFile(context: Context, channelId: String): File {
        val storageKey = playlistStorageKey(channelId)
        return File(
            File(File(activeChannelsDirectory(context), storageKey), "channels"),
            channelIdFileName(channelId)
        )
    }

    private fun playlistStorageKey(channelId: String): String {
        val trimmed = channelId.trim()
        if (trimmed.startsWith("local:", ignoreCase = true)) {
            val playlistId = trimmed.split(":").getOrNull(1).orEmpty().trim()
            if (playlistId.isNotEmpty()) {
                return "local_${safePathSegment(playlistId)}"
            }
        }
        return "server"
    }

    private fun channelIdFileName(channelId: String): String =
        "${safePathSegment(channelId)}.xml"

    private fun resolveChannelProgramsForIptvChannel(
        channelPrograms: List<EpgChannelPrograms>,
        channelName: String,
        epgChannelId: String = ""
    ): EpgChannelPrograms? {
        val keys = listOf(epgChannelId, channelName)
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        for (key in keys) {
            channelPrograms.firstOrNull { key in it.displayNames }?.let { return it }
        }

        for (key in keys) {
            channelPrograms.firstOrNull { it.epgChannelId == key }?.let { return it }
        }

        for (key in keys) {
            val normalizedKey = normalizedLookupKey(key)
            channelPrograms.firstOrNull { channel ->
                channel.displayNames.any { normalizedLookupKey(it) == normalizedKey }
            }?.let { return it }
        }

        for (key in keys) {
            val normalizedKey = normalizedLookupKey(key)
            channelPrograms.firstOrNull { normalizedLookupKey(it.epgChannelId) == normalizedKey }
                ?.let { return it }
        }

        return null
    }

    private fun readStoredChannelMetadata(file: File): StoredChannelMetadata {
        if (!file.isFile || file.length() <= 0L) {
            throw IOException("Sender-EPG-Datei fehlt oder ist leer.")
        }

        return file.inputStream().buffered().use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, Charsets.UTF_8.name())

            var event = parser.eventType
            var programmeChannelId = ""
            var programmeChannelName = ""
            var listedChannelId = ""
            val displayNames = mutableSetOf<String>()

            // Only the header part before the first programme is needed.
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "" -> {
                            programmeChannelId =
                                parser.getAttributeValue(null, "channel-id").orEmpty()
                            programmeChannelName =
                                parser.getAttributeValue(null, "channel-name").orEmpty()
                            listedChannelId =
                                parser.getAttributeValue(null, "").orEmpty()
                        }

                        "display-name" -> {
                            parser.nextText()
                                .trim()
                                .takeIf(String::isNotBlank)
                                ?.let(displayNames::add)
                        }

                        "programme" -> break
                    }
                }
                event = parser.next()
            }

            if (programmeChannelId.isBlank() || listedChannelId.isBlank()) {
                throw IOException("Sender-EPG-Metadaten sind unvollständig.")
            }

            StoredChannelMetadata(
                programmeChannelId,
                programmeChannelName,
                listedChannelId,
                displayNames
            )
        }
    }

    private fun writeChannelXmlFile(
        targetFile: File,
        channelId: String,
        channelName: String,
        channelPrograms: EpgChannelPrograms
    ) {
        targetFile.parentFile?.mkdirs()
        val temporaryFile = File(targetFile.parentFile, "${targetFile.name}.tmp")

        val programmes = channelPrograms.programmes
            .filter { it.stopEpochMillis > it.startEpochMillis }
            .associateBy { it.startEpochMillis to it.stopEpochMillis }
            .values
            .sortedWith(compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis })

        temporaryFile.outputStream().buffered().use { output ->
            val serializer = Xml.newSerializer()
            serializer.setOutput(output, Charsets.UTF_8.name())
            serializer.startDocument(Charsets.UTF_8.name(), true)
            serializer.startTag(null, "")
            serializer.attribute(null, "channel-id", channelId)
            serializer.attribute(null, "channel-name", channelName)
            serializer.attribute(null, "", channelPrograms.epgChannelId)

            channelPrograms.displayNames.forEach { displayName ->
                serializer.startTag(null, "display-name")
                serializer.text(displayName)
                serializer.endTag(null, "display-name")
            }

            programmes.forEach { programme ->
                serializer.startTag(null, "programme")
                serializer.attribute(null, "start", programme.startEpochMillis.toString())
                serializer.attribute(null, "stop", programme.stopEpochMillis.toString())
                serializer.attribute(null, "", programme.epgChannelId)

                serializer.startTag(null, "title")
                if (programme.titleLanguage.isNotBlank()) {
                    serializer.attribute(null, "lang", programme.titleLanguage)
                }
                serializer.text(programme.title)
                serializer.endTag(null, "title")

                serializer.startTag(null, "desc")
                if (programme.descriptionLanguage.isNotBlank()) {
                    serializer.attribute(null, "lang", programme.descriptionLanguage)
                }
                serializer.text(programme.description)
                serializer.endTag(null, "desc")

                serializer.endTag(null, "programme")
            }

            serializer.endTag(null, "")
            serializer.endDocument()
            serializer.flush()
        }

        validateChannelXmlFile(temporaryFile)

        if (targetFile.exists() && !targetFile.delete()) {
            throw IOException("Alte Sender-EPG-Datei konnte nicht ersetzt werden.")
        }

        if (!temporaryFile.renameTo(targetFile)) {
            temporaryFile.copyTo(targetFile, overwrite = true)
            temporaryFile.delete()
        }
    }

    private fun validateChannelXmlFile(file: File) {
        if (!file.isFile || file.length() <= 0L) {
            throw IOException("Sender-EPG-XML fehlt oder ist leer.")
        }

        readChannelXmlFile(file)
    }

    private fun safePathSegment(value: String): String =
        value.trim()
            .replace(Regex(""), "_")
            .ifBlank { "unknown" }

    fun validateStoredChannelFile(file: File) {
        if (!file.isFile || file.length() <= 0L) {
            throw IOException("Sender-EPG-Datei fehlt oder ist leer.")
        }
        // Binary data files start with this header value; anything else is treated as XML.
        val isDataFile = DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
            file.length() >= 4L && input.readInt() == 1162889009
        }
        if (isDataFile) {
            validateDataFile(file)
        } else {
            validateChannelXmlFile(file)
        }
    }

    suspend fun readStoredChannelProgrammes(file: File): List<EpgProgramme> {
        if (!file.isFile || file.length() <= 0L) {
            return emptyList()
        }
        val isDataFile = DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
            file.length() >= 4L && input.readInt() == 1162889009
        }
        if (isDataFile) {
            return readDataFile(file, null)
                .flatMap { it.programmes }
        }
        return readChannelXmlFile(file)
    }
}
