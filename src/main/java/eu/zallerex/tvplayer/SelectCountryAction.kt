/*
 * Opens the channel drawer for one country. When the countries overlay is active and ready, it
 * makes that country the overlay country in country mode, stores it as the drawer's return target
 * and calls onOpenDrawer.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

/** Opens the channel drawer for a country picked in the country overlay. */
internal class SelectCountryAction(
    val country: IptvCountry,
    val onOpenDrawer: () -> Unit,
    val activeOverlay: MutableState<IptvFullscreenOverlay>,
    val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    val overlayCountry: MutableState<IptvCountry?>,
    val overlayChannelListMode: MutableState<IptvChannelListMode>,
    val drawerReturnCountryKey: MutableState<String?>,
    val drawerReturnChannelListMode: MutableState<IptvChannelListMode>,
    val drawerReturnPending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (activeOverlay.value == IptvFullscreenOverlay.COUNTRIES && countriesOverlayReadyForDrawer.value) {
            // Clearing the ready flag first means further presses do nothing until something sets
            // it again. When the guard fails, no state changes.
            countriesOverlayReadyForDrawer.value = false
            overlayCountry.value = country
            overlayChannelListMode.value = IptvChannelListMode.COUNTRY
            drawerReturnCountryKey.value = country.countryKey
            drawerReturnChannelListMode.value = IptvChannelListMode.COUNTRY
            drawerReturnPending.value = true
            onOpenDrawer()
        }
    }
}
