/*
 * Lists the five modes that set which kind of list the UI state shows.
 */
package eu.zallerex.tvplayer

enum class MediathekListMode {
    START,
    SEARCH,
    FILTER,
    RECENT,
    FAVORITES
}
