package eu.zallerex.tvplayer

/**
 * Enumerates eleven focus targets, from HIGHLIGHT to SCROLL_TOP.
 */
internal enum class MediathekFocusTarget {
    HIGHLIGHT,
    SEARCH,
    CLEAR_SEARCH,
    CATEGORIES,
    FAVORITES,
    RECENT,
    BACK,
    ITEM,
    PREVIOUS_PAGE,
    NEXT_PAGE,
    SCROLL_TOP
}
