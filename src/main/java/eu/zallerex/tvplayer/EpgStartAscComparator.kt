/*
 * Orders items, cast to EpgProgramme, by startEpochMillis ascending, earliest first.
 */
package eu.zallerex.tvplayer

private class EpgStartAscComparator<T : Any> : Comparator<T> {

    override fun compare(
        first: T,
        second: T
    ): Int =
        compareValuesBy(
            first as EpgProgramme,
            second as EpgProgramme,
        ) { it.startEpochMillis }
}
