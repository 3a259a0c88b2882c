/*
 * Wraps a programme comparator and breaks its ties by ascending stopEpochMillis. For example, with
 * starts equal, a programme stopping at 100 sorts before one stopping at 200.
 */
package eu.zallerex.tvplayer

import kotlin.comparisons.compareValues

class StopEpochTieBreaker(private val base: Comparator<EpgProgramme>) : Comparator<EpgProgramme> {
    override fun compare(left: EpgProgramme, right: EpgProgramme): Int {
        val primary = base.compare(left, right)
        return if (primary != 0) primary else compareValues(left.stopEpochMillis, right.stopEpochMillis)
    }
}
