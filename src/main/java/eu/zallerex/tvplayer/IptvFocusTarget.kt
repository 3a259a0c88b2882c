/*
 * Pairs a focus area with a key; data-class equality compares both fields.
 */
package eu.zallerex.tvplayer

internal data class IptvFocusTarget(
    val area: IptvFocusArea,
    val key: String
)
