/*
 * The focusKey joins the group and the key with a colon, so "a" and "b" give "a:b".
 */
package eu.zallerex.tvplayer

internal data class MediathekSortDialogOption(
    val groupKey: String,
    val key: String,
    val title: String,
) {
    val focusKey: String = "$groupKey:$key"
}
