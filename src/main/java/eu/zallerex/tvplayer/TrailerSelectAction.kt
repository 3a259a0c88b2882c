/*
 * Binds a grid index into a no-argument callback that reports it as the new selection.
 */
package eu.zallerex.tvplayer

private class TrailerSelectAction(
    private val onSelectedIndexChanged: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelectedIndexChanged(index)
    }
}
