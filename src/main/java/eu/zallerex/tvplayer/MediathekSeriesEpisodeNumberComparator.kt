/*
 * Orders indexed playback entries by episode number, placing entries without a number after all
 * numbered ones.
 */
package eu.zallerex.tvplayer

private class MediathekSeriesEpisodeNumberComparator :
    Comparator<IndexedValue<MediathekPlaybackEntry>> {
    override fun compare(
        left: IndexedValue<MediathekPlaybackEntry>,
        right: IndexedValue<MediathekPlaybackEntry>,
    ): Int {
        // A null number counts as Int.MAX_VALUE, so episodes 3, null and 1 sort as 1, 3, null.
        return compareValues(
            left.value.episodeNumber ?: Int.MAX_VALUE,
            right.value.episodeNumber ?: Int.MAX_VALUE,
        )
    }
}
