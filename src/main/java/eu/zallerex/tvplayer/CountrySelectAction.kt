/*
 * Handles selecting a country in the country list. It switches to country mode and collapses the
 * list in both cases. Choosing a different country only notifies the callback. Reselecting the
 * current country skips the callback and, after a short delay, moves focus into that country's
 * channel list. The return value is always true.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CountrySelectAction(
    private val country: IptvCountry,
    private val selectedCountry: IptvCountry?,
    private val onCountryClick: (IptvCountry) -> Unit,
    private val scope: CoroutineScope,
    private val channelListModeState: MutableState<IptvChannelListMode>,
    private val countryListExpandedState: MutableState<Boolean>,
    private val groupedChannelList: IptvGroupedChannelList,
    private val openedChannelGroup: IptvChannelGroupContainer?,
    private val preferredChannelRequester: FocusRequester?,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val selectedChannel: IptvChannel?
) : () -> Boolean {

    override fun invoke(): Boolean {
        channelListModeState.value = IptvChannelListMode.COUNTRY
        // Countries are compared by countryKey, and a null selectedCountry always counts as a
        // different country.
        val isSameCountry = country.countryKey == selectedCountry?.countryKey
        if (!isSameCountry) {
            onCountryClick(country)
        }
        countryListExpandedState.value = false
        if (isSameCountry) {
            scope.launch {
                // Focus is requested 24 ms after the state changes, and runCatching swallows
                // errors from both the lookups and the request.
                delay(24L)
                runCatching {
                    // A group or channel whose key has no entry in the requester maps yields null
                    // here, and the choice falls through to the next candidate.
                    val groupRequester =
                        groupedChannelList.groups.firstOrNull()?.key?.let { groupKey ->
                            channelGroupFocusRequesters[groupKey]
                        }
                    val ungroupedRequester =
                        groupedChannelList.ungroupedChannels.firstOrNull()?.channelId?.let { channelId ->
                            channelFocusRequesters[channelId]
                        }
                    // Inside the opened group it prefers the currently selected channel; if that
                    // channel is not in the group, or nothing is selected, it uses the group's
                    // first channel.
                    val openedGroupRequester =
                        if (country.countryKey == selectedCountry?.countryKey && openedChannelGroup != null) {
                            (openedChannelGroup.channels.firstOrNull { it.channelId == selectedChannel?.channelId }
                                ?: openedChannelGroup.channels.firstOrNull())
                                ?.channelId
                                ?.let { channelId -> channelFocusRequesters[channelId] }
                        } else {
                            null
                        }
                    // The opened group's channel wins, then the first group, then the first ungrouped channel.
                    val targetRequester = openedGroupRequester
                        ?: groupRequester
                        ?: ungroupedRequester
                        ?: preferredChannelRequester
                    // If none of the three lookups resolves, preferredChannelRequester is used,
                    // and if that is null too, no focus request is made.
                    targetRequester?.requestFocusSafely()
                }
            }
        }
        return true
    }
}
