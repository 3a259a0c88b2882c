package eu.zallerex.tvplayer

/** Loads the five most recent Mediathek entries. */
internal suspend fun AppRootRecentEntriesLoader(
    storage: MediathekRecentStorage
): List<MediathekRecentEntry> = storage.readEntries().take(5)
