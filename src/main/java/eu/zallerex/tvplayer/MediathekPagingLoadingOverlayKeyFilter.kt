/*
 * Key-event predicate for the paging loading overlay that returns false for every event, whatever
 * the key.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.KeyEvent

internal val MediathekPagingLoadingOverlayKeyFilter: (KeyEvent) -> Boolean = { false }
