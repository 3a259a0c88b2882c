/*
 * Turns a lazy-list index into the caller-supplied key of the artwork there.
 */
package eu.zallerex.tvplayer

internal class ProgrammeInfoItemKey(
    private val key: (ProgrammeMetadataArtwork) -> Any,
    private val items: List<ProgrammeMetadataArtwork>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
