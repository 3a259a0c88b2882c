/*
 * Orders channel programme sets by the natural order of epgChannelId, and compareValues ranks a
 * null first.
 */
package eu.zallerex.tvplayer

import kotlin.comparisons.compareValues

class EpgChannelIdComparator : Comparator<EpgChannelPrograms> {
    override fun compare(left: EpgChannelPrograms, right: EpgChannelPrograms): Int =
        compareValues(left.epgChannelId, right.epgChannelId)
}
