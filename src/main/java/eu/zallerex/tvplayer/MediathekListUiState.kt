/*
 * Immutable snapshot of a paged list with its mode, items, page and next-page flag, query and sort
 * inputs, and load flags. The defaults describe an empty first page in START mode.
 */
package eu.zallerex.tvplayer

data class MediathekListUiState(
    val mode: MediathekListMode = MediathekListMode.START,
    val items: List<MediathekItem> = emptyList(),
    val page: Int = 1,
    val hasNextPage: Boolean = false,
    val searchValue: String = "",
    val filterValue: String = "",
    val orderBy: String = "",
    val orderArt: String = "",
    val isLoading: Boolean = false,
    val loadFailed: Boolean = false
)
