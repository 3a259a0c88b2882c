/*
 * Uses the wrapped comparator first and breaks its ties by programme stop time.
 */
package eu.zallerex.tvplayer

internal class ProgrammeStartThenStopComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val result = baseComparator.compare(o1, o2)
        if (result != 0) {
            return result
        }
        // Only reached on a tie; items must be EpgProgramme here.
        return compareValues((o1 as EpgProgramme).stopEpochMillis, (o2 as EpgProgramme).stopEpochMillis)
    }
}
