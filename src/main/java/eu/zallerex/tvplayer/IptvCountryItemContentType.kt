package eu.zallerex.tvplayer

private class IptvCountryItemContentType(
    private val items: List<Any>,
) : Function1<Int, Any?> {

    // All items share the same (null) content type; the lookup only validates the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of silently returning null.
        items[index]
        return null
    }
}
