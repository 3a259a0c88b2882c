/*
 * Describes a drawer: required menu items, with account and settings toggles defaulting on.
 */
package eu.zallerex.tvplayer

data class DrawerConfiguration(
    val showAccountInformation: Boolean = true,
    val menuItems: List<DrawerMenuItem>,
    val showSettingsAction: Boolean = true
)
