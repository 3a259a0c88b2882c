/*
 * Turns a lazy-list index into the content type of the artwork at that position.
 */
package eu.zallerex.tvplayer

internal class ProgrammeInfoItemContentType(
    private val contentType: (ProgrammeMetadataArtwork) -> Any?,
    private val items: List<ProgrammeMetadataArtwork>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
