/*
 * Orders EPG programmes by ascending start time in epoch milliseconds.
 */
package eu.zallerex.tvplayer

private class EpgProgrammeStartComparator : Comparator<EpgProgramme> {
    override fun compare(first: EpgProgramme, second: EpgProgramme): Int =
        first.startEpochMillis.compareTo(second.startEpochMillis)
}
