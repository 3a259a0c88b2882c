/*
 * Sorts programmes by ascending start epoch milliseconds, and equal starts compare as zero.
 */
package eu.zallerex.tvplayer

private class LegacyProgrammeStartComparator : Comparator<EpgProgramme> {
    override fun compare(first: EpgProgramme, second: EpgProgramme): Int =
        first.startEpochMillis.compareTo(second.startEpochMillis)
}
