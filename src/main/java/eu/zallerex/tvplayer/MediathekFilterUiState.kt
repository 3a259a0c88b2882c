/*
 * Bundles loaded filter data with loading and load-failure flags.
 */
package eu.zallerex.tvplayer

data class MediathekFilterUiState(
    val data: MediathekFilterData? = null,
    val isLoading: Boolean = false,
    val loadFailed: Boolean = false
)
