/*
 * In group-only mode it opens the drawer, otherwise it sets countryListExpanded to true. It
 * returns true in both cases, matching ChannelGroupItem's activation lambda.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class GroupOpenOrExpandAction(
    private val groupOnlyMode: Boolean,
    private val onOpenDrawer: () -> Unit,
    private val countryListExpanded: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (groupOnlyMode) {
            onOpenDrawer()
        } else {
            countryListExpanded.value = true
        }
        return true
    }
}
