/*
 * Switches screens by writing to the screen state shared with AppState. openMediathekArticle
 * stores the article selection in AppState before changing the screen.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AppNavigator {
    val currentScreen: MutableState<Screen> = AppState.currentScreen

    fun navigate(screen: Screen) { currentScreen.value = screen }

    fun goHome() { currentScreen.value = Screen.HOME }

    fun openMediathekArticle(id: Int, section: Int) {
        AppState.openMediathekArticle(id, section)
        navigate(Screen.MEDIATHEK_ARTICLE)
    }
}
