/*
 * Compares EPG programmes only by ascending start time in epoch milliseconds.
 */
package eu.zallerex.tvplayer

import kotlin.comparisons.compareValues

class ArchiveProgrammeStartComparator : Comparator<EpgProgramme> {
    override fun compare(left: EpgProgramme, right: EpgProgramme): Int =
        compareValues(left.startEpochMillis, right.startEpochMillis)
}
