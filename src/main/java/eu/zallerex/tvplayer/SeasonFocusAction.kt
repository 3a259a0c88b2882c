/*
 * Callable that passes its fixed season number to onSeasonFocused when invoked.
 */
package eu.zallerex.tvplayer

internal class SeasonFocusAction(
    private val onSeasonFocused: (Int) -> Unit,
    private val seasonNumber: Int,
) : () -> Unit {
    override fun invoke() { onSeasonFocused(seasonNumber) }
}
