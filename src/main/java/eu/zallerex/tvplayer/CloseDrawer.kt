/*
 * Suspends the caller until the given drawer has animated to closed.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
