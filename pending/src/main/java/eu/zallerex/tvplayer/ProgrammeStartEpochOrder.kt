/*
 * Comparator that orders programmes by their start timestamp, earliest first.
 */
package eu.zallerex.tvplayer

internal object ProgrammeStartEpochOrder : Comparator<EpgProgramme> {
    override fun compare(first: EpgProgramme, second: EpgProgramme): Int {
        return compareValues(first.startEpochMillis, second.startEpochMillis)
    }
}
