/*
 * Wraps another programme comparator and breaks its ties by stop time, so on a tie the programme
 * that stops earlier sorts first.
 */
package eu.zallerex.tvplayer

private class ProgrammeStartStopComparator(
    private val previous: Comparator<EpgProgramme>,
) : Comparator<EpgProgramme> {
    override fun compare(first: EpgProgramme, second: EpgProgramme): Int {
        val comparison = previous.compare(first, second)
        return if (comparison != 0) comparison else first.stopEpochMillis.compareTo(second.stopEpochMillis)
    }
}
