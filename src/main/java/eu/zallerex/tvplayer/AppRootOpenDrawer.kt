/*
 * Suspends until the drawer has finished animating open.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
