/*
 * Keeps user-added M3U playlists in a private app directory. Each playlist's downloaded text is
 * stored in its own file, and a JSON index records each playlist's id, URL, channel count, EPG
 * URLs and time added. A combined JSON channel list is rebuilt by re-parsing every stored raw
 * file. Adding normalizes the URL, rejects duplicates, downloads and parses the list, then writes
 * the raw file, the index and the combined list in that order before queuing an EPG rebuild. Every
 * public method runs on the IO dispatcher and begins by reading the index file, which is the state
 * they all share.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object LocalIptvPlaylistRepository {
    /**
     * All storage lives in this subdirectory of the app's filesDir, so deleting it in clearAll
     * removes the index, the combined list and every raw playlist file together.
     */
    private const val DIRECTORY_NAME = "local_iptv"
    private const val INDEX_FILE_NAME = "playlists.json"
    private const val COMBINED_FILE_NAME = "combined_channels.json"

    /**
     * Returns the index as stored, or an empty list when the index file is missing or unreadable.
     */
    suspend fun readPlaylists(context: Context): List<LocalIptvPlaylist> = withContext(Dispatchers.IO) {
        readIndex(context)
    }

    suspend fun readCombinedChannelListJson(context: Context): String = withContext(Dispatchers.IO) {
        // A missing file yields null here, so both an absent file and blank content fall back to
        // the parser's empty list JSON.
        val rawJson = File(directory(context), COMBINED_FILE_NAME).takeIf(File::isFile)?.readText(Charsets.UTF_8)
        if (rawJson.isNullOrBlank()) IptvChannelListParser.EMPTY_CHANNEL_LIST_JSON else rawJson
    }

    suspend fun addPlaylist(context: Context, inputUrl: String): LocalIptvAddResult = withContext(Dispatchers.IO) {
        val normalizedUrl = normalizeHttpUrl(inputUrl)
        val playlists = readIndex(context)
        // The match ignores case across the whole normalized URL, not only the host. A duplicate
        // returns the existing entry without downloading anything.
        playlists.firstOrNull { it.url.equals(normalizedUrl, ignoreCase = true) }?.let { existing ->
            return@withContext LocalIptvAddResult(
                added = false,
                status = LocalIptvAddStatus.DUPLICATE,
                playlist = existing,
                message = "Diese Playlist-URL wurde bereits hinzugefügt. Bei Aktualisierung ändert sich der Wert in den Einstellungen nicht."
            )
        }

        // The id is the first 24 hex characters of the SHA-256 of the normalized URL, so the same
        // URL always maps to the same id and raw file name.
        val id = sha256(normalizedUrl).take(24)
        val raw = downloadText(normalizedUrl)
        val parsed = parseM3u(raw)
        // This throws before anything is written, so a failed download or an empty parse leaves
        // the index and files untouched.
        if (parsed.channels.isEmpty()) throw IOException("Die IPTV-Liste enthält keine erkennbaren Sender.")
        val rawFile = rawPlaylistFile(context, id)
        rawFile.parentFile?.mkdirs()
        rawFile.writeText(raw, Charsets.UTF_8)
        val playlist = LocalIptvPlaylist(
            id = id,
            url = normalizedUrl,
            channelCount = parsed.channels.size,
            epgUrls = parsed.epgUrls,
            addedAtEpochMillis = System.currentTimeMillis()
        )
        writeIndex(context, playlists + playlist)
        // The rebuild reads the index back from disk, so the combined list reflects what was
        // actually persisted.
        rebuildCombinedChannelList(context, readIndex(context))
        LocalIptvEpgBackgroundManager.enqueueRebuild(context)

        LocalIptvAddResult(
            added = true,
            status = LocalIptvAddStatus.ADDED,
            playlist = playlist,
            message = "Playlist wurde hinzugefügt und in der lokalen Senderliste ergänzt."
        )
    }

    suspend fun removePlaylist(context: Context, playlistId: String) = withContext(Dispatchers.IO) {
        val remaining = readIndex(context).filterNot { it.id == playlistId }
        // A missing raw file is not an error here. An unknown id leaves the index content
        // unchanged, but the index and combined list are still rewritten.
        rawPlaylistFile(context, playlistId).delete()
        writeIndex(context, remaining)
        rebuildCombinedChannelList(context, remaining)
        IptvStorage.removeLocalPlaylistChannelReferences(context, playlistId)
        LocalIptvEpgBackgroundManager.enqueueRebuild(context)
    }

    suspend fun clearAll(context: Context): Int = withContext(Dispatchers.IO) {
        // The index is read before the directory is deleted so the number of removed playlists can
        // be returned.
        val previous = readIndex(context)
        // Pending EPG work is cancelled before the files it might read are removed.
        LocalIptvEpgBackgroundManager.cancelPendingWork()
        directory(context).deleteRecursively()
        // Only the playlist directory is deleted; EPG data stays.
        Log.w("LocalIptvStorage", "Nur lokale IPTV-Playlistdateien wurden entfernt; EPG-Daten bleiben unverändert.")
        previous.size
    }

    private fun normalizeHttpUrl(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) throw IllegalArgumentException("Bitte geben Sie eine URL ein.")
        val uri = try {
            URI(trimmed)
        } catch (_: Throwable) {
            throw IllegalArgumentException("Die eingegebene URL ist ungültig.")
        }
        // The scheme is compared in lowercase, but the returned string keeps its original case.
        // toASCIIString percent-encodes any non-ASCII characters.
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme != "http" && scheme != "https") {
            throw IllegalArgumentException("Es werden nur HTTP- und HTTPS-Adressen unterstützt.")
        }
        if (uri.host.isNullOrBlank()) throw IllegalArgumentException("Die eingegebene URL ist ungültig.")
        return uri.toASCIIString()
    }

    private fun downloadText(url: String): String {
        // Timeouts are 15 s to connect and 30 s to read. The body is always decoded as UTF-8,
        // whatever the server declares.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "ZalleRex/AndroidTV")
        }
        try {
            val response = connection.responseCode
            // Any status outside 2xx becomes an IOException carrying the code. The connection is
            // still disconnected in the finally block.
            if (response !in 200..299) throw IOException("Playlist-Download fehlgeschlagen (HTTP $response).")
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseM3u(content: String): ParsedM3u {
        // Lines are trimmed and blank lines dropped, so indentation and empty lines never break
        // the #EXTINF/URL pairing.
        val lines = content.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val epgUrls = linkedSetOf<String>()
        // Only the first #EXTM3U line is read. Both header keys may hold comma-separated URLs, and
        // the linked set drops repeats while keeping first-seen order.
        lines.firstOrNull { it.startsWith("#EXTM3U", ignoreCase = true) }?.let { header ->
            listOf("url-tvg", "x-tvg-url").forEach { key ->
                attribute(header, key)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { epgUrls += it }
            }
        }

        val channels = mutableListOf<ParsedChannel>()
        // pendingInf holds the latest #EXTINF until a URL line consumes it. An #EXTINF with no URL
        // after it is simply overwritten by the next one.
        var pendingInf: String? = null
        var pendingGroup: String? = null
        lines.forEach { line ->
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // The group is reset so that an #EXTGRP from a previous entry cannot carry
                    // over to this one.
                    pendingGroup = null
                    pendingInf = line
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) && pendingInf != null -> {
                    pendingGroup = line.substringAfter(':').trim()
                }
                // Any other line starting with '#' is ignored, as are URL lines that appear
                // without a pending #EXTINF.
                !line.startsWith("#") && pendingInf != null -> {
                    val inf = pendingInf.orEmpty()
                    // The name is the text after the first comma outside double quotes, falling
                    // back to tvg-name
                    val name = titleAfterAttributes(inf).trim().ifEmpty { attribute(inf, "tvg-name").orEmpty() }
                    val streamUrl = line.trim()
                    if (name.isNotEmpty() && (streamUrl.startsWith("http://", ignoreCase = true) || streamUrl.startsWith("https://", ignoreCase = true))) {
                        val explicitTemplate = attribute(inf, "catchup-source").orEmpty().trim()
                        // The catchup source is kept only when it contains both ${start} and
                        // ${duration}. Without it, catchup-days is blanked as well.
                        val hasReplayTemplate = explicitTemplate.contains("\${start}") && explicitTemplate.contains("\${duration}")
                        // The group falls back from group-title to #EXTGRP to "Ohne Gruppe". The
                        // timeshift prefers arc-timeshift over timeshift.
                        channels += ParsedChannel(
                            name = name,
                            group = attribute(inf, "group-title").orEmpty().ifBlank { pendingGroup.orEmpty() }.ifBlank { "Ohne Gruppe" },
                            logo = attribute(inf, "tvg-logo").orEmpty(),
                            tvgId = attribute(inf, "tvg-id").orEmpty(),
                            catchup = attribute(inf, "catchup").orEmpty(),
                            catchupDays = if (hasReplayTemplate) attribute(inf, "catchup-days").orEmpty() else "",
                            timeshift = attribute(inf, "arc-timeshift").orEmpty().ifBlank { attribute(inf, "timeshift").orEmpty() },
                            streamUrl = streamUrl,
                            catchupSource = if (hasReplayTemplate) explicitTemplate else ""
                        )
                    }
                    // This is cleared even when the entry was rejected for a missing name or a
                    // non-HTTP URL, so the next URL line needs its own #EXTINF.
                    pendingInf = null
                }
            }
        }
        return ParsedM3u(epgUrls = epgUrls.toList(), channels = channels)
    }

    private fun attribute(line: String, name: String): String? {
        // The name must start the line or follow whitespace and be followed by '=', so looking up
        // "catchup" does not match "catchup-days=". Values may be double-quoted, single-quoted or
        // unquoted up to whitespace, and the first match wins.
        val regex = Regex("(?:^|\\s)" + Regex.escape(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s]+))", RegexOption.IGNORE_CASE)
        val match = regex.find(line) ?: return null
        // An empty quoted value returns "" rather than null.
        return (match.groups[1]?.value ?: match.groups[2]?.value ?: match.groups[3]?.value)?.trim()
    }

    /**
     * The quote flag flips at each double quote, so for #EXTINF:-1 group-title="A,B",News the
     * comma inside the quotes is skipped and "News" is returned. Single quotes are not tracked,
     * and a line with no comma yields "".
     */
    private fun titleAfterAttributes(line: String): String {
        var quoted = false
        line.forEachIndexed { index, ch ->
            if (ch == '"') quoted = !quoted
            else if (ch == ',' && !quoted) return line.substring(index + 1)
        }
        return ""
    }

    /**
     * Channels are re-parsed from the stored raw files instead of being kept in the index. Entries
     * whose raw file is missing are skipped.
     */
    private fun rebuildCombinedChannelList(context: Context, playlists: List<LocalIptvPlaylist>) {
        val channelsArray = JSONArray()
        playlists.forEach { playlist ->
            val file = rawPlaylistFile(context, playlist.id)
            if (!file.isFile) return@forEach
            parseM3u(file.readText(Charsets.UTF_8)).channels.forEachIndexed { index, channel ->
                channelsArray.put(JSONObject().apply {
                    // The id combines the playlist id with the channel's position among accepted
                    // channels, so it stays stable only as long as the stored raw file does not
                    // change.
                    put("channel_id", "local:${playlist.id}:$index")
                    put("channel_name", channel.name)
                    put("land", "Eigene IPTV-Listen")
                    put("lang", "")
                    put("group", channel.group)
                    // The catchup template is written under "jufree" and the stream URL under
                    // "state", which are the key names this JSON format uses.
                    put("jufree", channel.catchupSource)
                    put("logo", channel.logo)
                    put("catchup", channel.catchup)
                    put("catchup_days", channel.catchupDays)
                    put("timeshift", channel.timeshift)
                    put("state", channel.streamUrl)
                    put("tvg_id", channel.tvgId)
                    put("source_id", playlist.id)
                })
            }
        }
        // All local channels go into one object keyed "Eigene IPTV-Listen" and marked group_only.
        val root = JSONObject().apply {
            put("Eigene IPTV-Listen", JSONObject().apply {
                put("id", "local")
                put("land", "Eigene IPTV-Listen")
                put("state", "")
                put("group_only", true)
                put("channels", channelsArray)
            })
        }
        // The whole file is overwritten on each rebuild.
        File(directory(context), COMBINED_FILE_NAME).apply { parentFile?.mkdirs() }.writeText(root.toString(), Charsets.UTF_8)
    }

    private fun readIndex(context: Context): List<LocalIptvPlaylist> {
        val file = File(directory(context), INDEX_FILE_NAME)
        // A missing file, or any parse failure below, yields an empty list rather than an error.
        if (!file.isFile) return emptyList()
        return try {
            val array = JSONArray(file.readText(Charsets.UTF_8))
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    val url = item.optString("url").trim()
                    // Entries without an id or URL are dropped. channel_count and added_at default
                    // to 0, and blank EPG URLs are skipped.
                    if (id.isNotEmpty() && url.isNotEmpty()) {
                        val epgUrls = mutableListOf<String>()
                        val epgArray = item.optJSONArray("epg_urls") ?: JSONArray()
                        for (epgIndex in 0 until epgArray.length()) {
                            epgArray.optString(epgIndex).trim().takeIf { it.isNotEmpty() }?.let(epgUrls::add)
                        }
                        add(LocalIptvPlaylist(id, url, item.optInt("channel_count", 0), epgUrls, item.optLong("added_at", 0L)))
                    }
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun writeIndex(context: Context, playlists: List<LocalIptvPlaylist>) {
        val array = JSONArray()
        playlists.forEach { playlist ->
            array.put(JSONObject().apply {
                put("id", playlist.id)
                put("url", playlist.url)
                put("channel_count", playlist.channelCount)
                put("added_at", playlist.addedAtEpochMillis)
                put("epg_urls", JSONArray(playlist.epgUrls))
            })
        }
        // The index is replaced in full. Its keys must stay in step with the names readIndex looks
        // up.
        File(directory(context), INDEX_FILE_NAME).apply { parentFile?.mkdirs() }.writeText(array.toString(), Charsets.UTF_8)
    }

    private fun directory(context: Context): File = File(context.filesDir, DIRECTORY_NAME)

    private fun rawPlaylistFile(context: Context, id: String): File = File(directory(context), "playlist_$id.m3u")

    /**
     * Each byte is formatted as two lowercase hex digits (negative bytes included), giving a
     * 64-character string.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    private data class ParsedM3u(
        val epgUrls: List<String>,
        val channels: List<ParsedChannel>
    )

    private data class ParsedChannel(
        val name: String,
        val group: String,
        val logo: String,
        val tvgId: String,
        val catchup: String,
        val catchupDays: String,
        val timeshift: String,
        val streamUrl: String,
        val catchupSource: String
    )
}
