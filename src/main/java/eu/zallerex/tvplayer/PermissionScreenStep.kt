/*
 * Names the permission screen's states: runtime check, storage or update explanation.
 */
package eu.zallerex.tvplayer

internal enum class PermissionScreenStep {
    CHECKING_RUNTIME_PERMISSIONS,
    EXPLAIN_STORAGE_PERMISSION,
    EXPLAIN_UPDATE_PERMISSION
}
