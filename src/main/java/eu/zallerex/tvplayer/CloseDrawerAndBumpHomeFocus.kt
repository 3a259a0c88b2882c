/*
 * Closes the drawer and, only once that suspend call returns, increments the shared home focus
 * request counter by one.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState

internal suspend fun closeDrawerAndBumpHomeFocus(
    drawerState: DrawerState,
    homeFocusReturnRequest: MutableIntState
) {
    drawerState.close()
    homeFocusReturnRequest.intValue = homeFocusReturnRequest.intValue + 1
}
