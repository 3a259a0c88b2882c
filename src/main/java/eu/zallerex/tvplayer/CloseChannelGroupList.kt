/*
 * Collapses the shared group list flag, then calls onOpenDrawer in groupOnlyMode or else expands
 * the country list instead, returning true in both cases.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class CloseChannelGroupList(
    private val groupOnlyMode: Boolean,
    private val onOpenDrawer: () -> Unit,
    private val channelGroupListExpanded: MutableState<Boolean>,
    private val countryListExpanded: MutableState<Boolean>
) : () -> Boolean {
    override fun invoke(): Boolean {
        channelGroupListExpanded.value = false
        if (groupOnlyMode) {
            onOpenDrawer()
        } else {
            countryListExpanded.value = true
        }
        return true
    }
}
