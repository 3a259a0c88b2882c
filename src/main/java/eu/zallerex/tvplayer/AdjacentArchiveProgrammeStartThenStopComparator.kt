/*
 * Wraps a supplied comparator and, only when it reports a tie, breaks the tie by ascending stop
 * time.
 */
package eu.zallerex.tvplayer

import kotlin.comparisons.compareValues

class AdjacentArchiveProgrammeStartThenStopComparator(
    private val thisThenBy: Comparator<EpgProgramme>
) : Comparator<EpgProgramme> {
    override fun compare(left: EpgProgramme, right: EpgProgramme): Int {
        val primaryComparison = thisThenBy.compare(left, right)

        // A nonzero primary result always wins, so stop time never overrides it.
        return if (primaryComparison == 0) {
            compareValues(left.stopEpochMillis, right.stopEpochMillis)
        } else {
            primaryComparison
        }
    }
}
