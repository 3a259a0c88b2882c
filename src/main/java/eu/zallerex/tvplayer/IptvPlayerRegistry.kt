/*
 * Keeps at most one ExoPlayer playing at a time. Each register or active check reruns the
 * selection, which keeps one entry (foreground first, then newest) and stops and drops every other
 * player. All public methods share the entry list under the object's lock.
 */
package eu.zallerex.tvplayer

import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

/** Verhindert, dass mehrere Live-Streams parallel laufen. */
object IptvPlayerRegistry {
    private const val LOG_TAG = "IptvPlayerRegistry"
    private val entries = mutableListOf<Entry>()

    @Synchronized
    fun register(
        player: ExoPlayer,
        streamUrl: String,
        isForeground: () -> Boolean
    ): Boolean {
        // Registering the same player again replaces its entry and refreshes its timestamp, so it
        // counts as newest.
        entries.removeAll { it.player === player }
        entries += Entry(player, streamUrl, System.nanoTime(), isForeground)
        return enforceSinglePlayer() === player
    }

    @Synchronized
    fun unregister(player: ExoPlayer) {
        entries.removeAll { it.player === player }
    }

    @Synchronized
    fun isActivePlayer(player: ExoPlayer): Boolean =
        entries.any { it.player === player } && enforceSinglePlayer() === player

    private fun enforceSinglePlayer(): ExoPlayer? {
        if (entries.isEmpty()) return null
        // Foreground outranks age: an old foreground player beats a newer background one, and a
        // check that throws counts as background.
        val keep = entries.maxWithOrNull(
            compareBy<Entry> { runCatching { it.isForeground() }.getOrDefault(false) }
                .thenBy { it.registeredAtNanos }
        ) ?: return null
        val stopped = entries.filter { it !== keep }
        stopped.forEach { entry ->
            Log.w(
                LOG_TAG,
                "Zweiter IPTV-Player erkannt und angehalten. behalten=${keep.streamUrl.hashCode()}, " +
                    "angehalten=${entry.streamUrl.hashCode()}, " +
                    "gleichesProgramm=${entry.streamUrl == keep.streamUrl}"
            )
            // Errors while stopping one player are ignored, so the remaining players are still
            // stopped.
            runCatching {
                entry.player.playWhenReady = false
                entry.player.stop()
                entry.player.clearMediaItems()
            }
        }
        entries.removeAll { it !== keep }
        return keep.player
    }

    private class Entry(
        val player: ExoPlayer,
        val streamUrl: String,
        val registeredAtNanos: Long,
        val isForeground: () -> Boolean
    )
}
