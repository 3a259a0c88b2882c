/*
 * Wraps a single progress save as a suspend call that passes the article, playback entry, position
 * and duration in milliseconds to the recent storage. The save runs in the caller's coroutine.
 */
package eu.zallerex.tvplayer

import kotlinx.coroutines.CoroutineScope

private class SaveProgressAction(
    private val recentStorage: MediathekRecentStorage,
    private val article: MediathekPostDetail,
    private val playbackEntry: MediathekPlaybackEntry,
    private val positionMs: Long,
    private val durationMs: Long
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        recentStorage.saveProgress(
            article,
            playbackEntry,
            positionMs,
            durationMs
        )
    }
}
