/*
 * Orders EPG programmes by ascending start epoch milliseconds, earliest start first.
 */
package eu.zallerex.tvplayer

class StartEpochComparator : Comparator<EpgProgramme> {
    override fun compare(left: EpgProgramme, right: EpgProgramme): Int {
        return compareValues(left.startEpochMillis, right.startEpochMillis)
    }
}
