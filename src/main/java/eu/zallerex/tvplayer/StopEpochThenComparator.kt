/*
 * Wraps another programme comparator and breaks its ties by stop time, so placing it after
 * StartEpochComparator sorts by start, then stop.
 */
package eu.zallerex.tvplayer

class StopEpochThenComparator(
    private val previous: Comparator<EpgProgramme>
) : Comparator<EpgProgramme> {
    override fun compare(left: EpgProgramme, right: EpgProgramme): Int {
        val primary = previous.compare(left, right)
        // Stop times are compared only when the wrapped comparator reports a tie.
        return if (primary == 0) {
            compareValues(left.stopEpochMillis, right.stopEpochMillis)
        } else {
            primary
        }
    }
}
