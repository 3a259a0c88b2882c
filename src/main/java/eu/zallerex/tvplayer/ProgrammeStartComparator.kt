/*
 * Orders EpgProgramme items by start time; other types fail the cast.
 */
package eu.zallerex.tvplayer

internal class ProgrammeStartComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as EpgProgramme).startEpochMillis, (o2 as EpgProgramme).startEpochMillis)
    }
}
