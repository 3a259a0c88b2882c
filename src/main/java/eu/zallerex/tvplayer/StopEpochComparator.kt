/*
 * Comparator that uses the supplied ordering first and breaks its ties by stop timestamp, earliest
 * first.
 */
package eu.zallerex.tvplayer

internal class StopEpochComparator(
    private val thenBy: Comparator<EpgProgramme>,
) : Comparator<EpgProgramme> {
    override fun compare(first: EpgProgramme, second: EpgProgramme): Int {
        val base = thenBy.compare(first, second)
        if (base != 0) {
            return base
        }
        // Tie-breaker based on absolute stop timestamp.
        return compareValues(first.stopEpochMillis, second.stopEpochMillis)
    }
}
