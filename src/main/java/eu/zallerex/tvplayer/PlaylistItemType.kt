package eu.zallerex.tvplayer

/**
 * Gives every row the same null content type.
 */
private class PlaylistItemType(
    private val items: List<LocalIptvPlaylist>,
) : (Int) -> Any? {
    // No content type is used; the item is only looked up
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index.
        items[index]
        return null
    }
}
