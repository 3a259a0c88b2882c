package eu.zallerex.tvplayer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.Normalizer
import java.util.Locale

object EpgStorage {
    private const val MAX_STRING_BYTES = 4_000_000

    private val QUALITY_TOKENS = setOf("sd", "hd", "fhd", "fullhd", "uhd", "4k", "8k", "hdr", "hevc")
    private val COUNTRY_SUFFIX_TOKENS = setOf("am", "az", "by", "de", "ee", "eu", "fr", "ge", "il", "kz", "lt", "lv", "md", "pl", "ru", "tr", "ua", "uk", "us")
    private val REGEX_CONTROL_CHARACTERS = Regex("[\\p{Cc}\\p{Cf}]+")
    private val REGEX_WHITESPACE = Regex("\\s+")
    private val REGEX_PUNCTUATION_FOR_LOOKUP = Regex("[._\\-/\\\\'’`´:;,&]+")
    private val REGEX_TIMESHIFT_MARKER = Regex("(^|\\s)\\+\\d+(\\s|$)")

    /**
     * Builds lookup variants for a channel name. For example, "RTL.de HD" yields "rtl.de hd", "rtl
     * de hd", "rtl de", "rtl" and "de rtl", among others.
     */
    private fun buildLookupKeys(value: String): Set<String> {
        val normalized = normalizedLookupKey(value)
        if (normalized.isBlank()) return emptySet()

        val keys = linkedSetOf(normalized)
        val punctuationStripped = REGEX_PUNCTUATION_FOR_LOOKUP
            .replace(normalized, " ")
            .replace(REGEX_WHITESPACE, " ")
            .trim()
        if (punctuationStripped.isNotBlank()) keys += punctuationStripped
        // Synonyms are expanded only from the first-level key. Their quality and country variants
        // come from the loop below.
        expandKnownSynonyms(punctuationStripped.ifBlank { normalized }).filter(String::isNotBlank).forEach(keys::add)

        // Iterate over a snapshot so the variants added here are not expanded again.
        keys.toList().forEach { key ->
            val withoutQuality = removeQualityTokens(key)
            if (withoutQuality.isNotBlank()) keys += withoutQuality
            val withoutTrailingCountryCode = removeCountrySuffixTokens(key)
            if (withoutTrailingCountryCode.isNotBlank()) keys += withoutTrailingCountryCode
            val withoutQualityAndCountryCode = removeCountrySuffixTokens(withoutQuality)
            if (withoutQualityAndCountryCode.isNotBlank()) keys += withoutQualityAndCountryCode
            // Sorted variants are skipped for timeshift keys, so a "+1" token is never moved to
            // the front of the key.
            if (!containsTimeshiftMarker(key)) {
                val sortedWithoutQuality = sortLookupTokens(withoutQuality)
                if (sortedWithoutQuality.isNotBlank()) keys += sortedWithoutQuality
                val sortedWithoutQualityAndCountryCode = sortLookupTokens(withoutQualityAndCountryCode)
                if (sortedWithoutQualityAndCountryCode.isNotBlank()) keys += sortedWithoutQualityAndCountryCode
            }
        }
        // Variants can carry doubled or edge spaces after token removal. They are collapsed here,
        // and the Set removes any resulting duplicates.
        return keys
            .map { it.replace(REGEX_WHITESPACE, " ").trim() }
            .filter(String::isNotBlank)
            .toSet()
    }

    internal fun normalizedLookupKey(value: String): String {
        // NFKC folds compatibility characters. Locale.ROOT keeps lowercasing independent of the
        // device locale.
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace(REGEX_CONTROL_CHARACTERS, " ")
            .replace(REGEX_WHITESPACE, " ")
            .trim()
    }

    private fun removeQualityTokens(value: String): String {
        return value
            .split(" ")
            .filterNot { it in QUALITY_TOKENS }
            .joinToString(" ")
            .trim()
    }

    private fun removeCountrySuffixTokens(value: String): String {
        val tokens = value.split(" ").filter(String::isNotBlank).toMutableList()
        // Only trailing country tokens are removed, repeatedly, so "de rtl" is kept while "rtl de"
        // becomes "rtl".
        while (tokens.isNotEmpty() && tokens.last() in COUNTRY_SUFFIX_TOKENS) {
            tokens.removeAt(tokens.lastIndex)
        }
        return tokens.joinToString(" ").trim()
    }

    private fun sortLookupTokens(value: String): String {
        val tokens = value.split(" ").map(String::trim).filter(String::isNotBlank)
        if (tokens.size <= 1) return value.trim()
        return tokens.sorted().joinToString(" ").trim()
    }

    private fun containsTimeshiftMarker(value: String): Boolean {
        return value.contains("(+") || value.contains(REGEX_TIMESHIFT_MARKER)
    }

    private fun expandKnownSynonyms(value: String): Set<String> {
        val expanded = linkedSetOf(value)
        if (value.contains("nat geo")) expanded += value.replace("nat geo", "national geographic")
        if (value.contains("national geographic")) expanded += value.replace("national geographic", "nat geo")

        // The startsWith guard makes sure replaceFirst hits the leading token, so "hr hd" becomes
        // "hr fernsehen hd".
        if (value == "hr" || value.startsWith("hr ")) expanded += value.replaceFirst("hr", "hr fernsehen")
        if (value == "rbb" || value.startsWith("rbb ")) expanded += value.replaceFirst("rbb", "rbb fernsehen")
        return expanded
    }

    internal fun isIgnoredEpgChannelId(value: String): Boolean {
        val normalized = normalizedLookupKey(value)
        // The startsWith check needs a trailing space, so the bare "no epg" must be matched
        // separately.
        return normalized == "no epg" ||
            normalized == "no epg 18" ||
            normalized == "no epg 18+" ||
            normalized.startsWith("no epg ")
    }

    internal fun writeString(output: DataOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The writer enforces the same cap as the readers, so every string it writes can be read
        // back.
        if (bytes.size > MAX_STRING_BYTES) {
            throw IOException("Ein EPG-Text überschreitet die maximal erlaubte Länge.")
        }
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    private fun readString(input: DataInputStream): String {
        val length = input.readInt()
        // A negative or oversized length means a corrupt file. Rejecting it here keeps a bad
        // header from causing a huge or negative ByteArray allocation.
        if (length !in 0..MAX_STRING_BYTES) {
            throw IOException("Die EPG-Datei enthält eine ungültige Textlänge.")
        }
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun readString(input: RandomAccessFile): String {
        val length = input.readInt()
        if (length !in 0..MAX_STRING_BYTES) {
            throw IOException("Die EPG-Datei enthält eine ungültige Textlänge.")
        }
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun skipString(input: DataInputStream) {
        val length = input.readInt()
        if (length !in 0..MAX_STRING_BYTES) {
            throw IOException("Die EPG-Datei enthält eine ungültige Textlänge.")
        }
        var remaining = length
        while (remaining > 0) {
            val skipped = input.skipBytes(remaining)
            // skipBytes may return 0 before the end. Reading one byte either makes progress or
            // reveals EOF, so the loop cannot spin forever.
            if (skipped <= 0) {
                // skipBytes made no progress: read a single byte to detect the end of the stream.
                if (input.read() == -1) throw EOFException("Die gespeicherte EPG-Datei ist unvollständig.")
                remaining -= 1
            } else {
                remaining -= skipped
            }
        }
    }

    private fun skipString(input: RandomAccessFile) {
        val length = input.readInt()
        if (length !in 0..MAX_STRING_BYTES) {
            throw IOException("Die EPG-Datei enthält eine ungültige Textlänge.")
        }
        // Checks the target against the file length because seeking past the end does not fail by
        // itself. The length is at most 4,000,000, so the sum cannot overflow the Long.
        val targetPosition = input.filePointer + length
        if (targetPosition < input.filePointer || targetPosition > input.length()) {
            throw EOFException("Die EPG-Datei ist beim Überspringen eines Textes unvollständig.")
        }
        input.seek(targetPosition)
    }

    internal fun restoreBackup(
        activeFile: File,
        backupFile: File,
        activeFileExisted: Boolean,
    ) {
        deleteFileIfExists(activeFile)
        // If the rename fails, the backup is copied over and then removed. If the active file did
        // not exist before, it is only deleted and nothing is restored.
        if (activeFileExisted && backupFile.isFile && !backupFile.renameTo(activeFile)) {
            backupFile.copyTo(activeFile, overwrite = true)
            deleteFileIfExists(backupFile)
        }
    }

    internal fun deleteFileIfExists(file: File) {
        if (file.exists() && !file.delete()) {
            throw IOException("Die temporäre EPG-Datei konnte nicht gelöscht werden: ${file.name}")
        }
    }

    data class ChannelAccessDiagnostics(
        val requestedChannelName: String,
        val resolvedEpgChannelId: String?,
        val relativeFilePath: String?,
        val absoluteFilePath: String?,
        val indexAvailable: Boolean,
        val channelFileAvailable: Boolean,
        val channelFileSizeBytes: Long,
        val programmeCount: Int,
        val programmeWindow: ProgrammeWindow,
        val programmeDataAvailable: Boolean,
        val reason: String,
        val errorMessage: String?,
    )
}
