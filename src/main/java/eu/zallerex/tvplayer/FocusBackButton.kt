/*
 * Requests focus on the back button, returning false instead of throwing if the request fails.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester

internal class FocusBackButton(private val backFocusRequester: FocusRequester) : () -> Boolean {
    override operator fun invoke() = runCatching { backFocusRequester.requestFocus() }.isSuccess
}
