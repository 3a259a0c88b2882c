/*
 * Orders items, cast to EpgProgramme, by startEpochMillis descending, latest first.
 */
package eu.zallerex.tvplayer

private class EpgStartDescComparator<T : Any> : Comparator<T> {

    override fun compare(
        first: T,
        second: T
    ): Int =
        compareValuesBy(
            second as EpgProgramme,
            first as EpgProgramme,
        ) { it.startEpochMillis }
}
