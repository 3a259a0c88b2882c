/*
 * Chooses where focus goes: to the requester of the first translation option when there are
 * options, otherwise to the back requester. The result is true when the chosen request ran without
 * throwing.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class TranslationFocusRequest(
    private val translationOptions: List<String>,
    private val scope: LazyItemScope,
    private val translationFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val backFocusRequester: FocusRequester
) : () -> Boolean {
    override fun invoke(): Boolean {
        // firstOrNull returns null for an empty list, which sends focus to backFocusRequester.
        // With options ["a", "b"], the requester for "a" is used.
        val translationOption = translationOptions.firstOrNull()
        return if (translationOption != null) {
            runCatching { translationRequester(translationFocusRequesters, translationOption).requestFocus() }.isSuccess
        } else {
            runCatching { backFocusRequester.requestFocus() }.isSuccess
        }
    }
}
