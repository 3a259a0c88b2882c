/*
 * Orders programmes by ascending startEpochMillis, and equal starts compare as zero.
 */
package eu.zallerex.tvplayer

import kotlin.comparisons.compareValues

class StartTimeComparator : Comparator<EpgProgramme> {
    override fun compare(left: EpgProgramme, right: EpgProgramme): Int = compareValues(left.startEpochMillis, right.startEpochMillis)
}
