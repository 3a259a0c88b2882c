/*
 * Three popup filter columns, each with a group key and value prefix.
 */
package eu.zallerex.tvplayer

internal enum class MediathekFilterPopupColumn(
    val groupKey: String,
    val valuePrefix: String
) {
    SECTIONS("sections", "s"),
    CATEGORIES("categories", "g"),
    COUNTRIES("countries", "c")
}
