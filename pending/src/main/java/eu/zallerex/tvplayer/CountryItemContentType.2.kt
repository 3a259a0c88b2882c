package eu.zallerex.tvplayer

private class CountryItemContentType(private val items: List<IptvCountry>) : (Int) -> Any? {
    // All items share the same unspecified content type
    override fun invoke(index: Int): Any? {
        // Throws for an out-of-range index, like the key provider.
        items[index]
        return null
    }
}
