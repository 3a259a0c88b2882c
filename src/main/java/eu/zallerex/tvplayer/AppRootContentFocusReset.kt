/*
 * Holds the inputs of a focus reset until something calls it, then forwards them unchanged and in
 * declaration order to AppRootContent.onFocusReset. The drawer flag is a plain Boolean, so it
 * keeps the value it had when the object was built. The other arguments are state holders, so the
 * callee sees their values at the moment of the call.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

/**
 * Packs the drawer-closed flag and every screen's focus-return state into a no-argument callback,
 * so the focus reset can be passed wherever a plain () -> Unit is expected.
 */
class AppRootContentFocusReset(
    private val drawerClosed: Boolean,
    private val currentScreen: MutableState<Screen>,
    private val remoteFocusInitializedScreen: MutableState<Screen?>,
    private val homeFocusReturnRequest: MutableState<Int>,
    private val iptvFocusReturnRequest: MutableState<Int>,
    private val mediathekFocusReturnRequest: MutableState<Int>,
    private val mediathekArticleFocusReturnRequest: MutableState<Int>,
    private val settingsFocusReturnRequest: MutableState<Int>,
    private val iptvListSettingsFocusReturnRequest: MutableState<Int>,
    private val userSettingsFocusReturnRequest: MutableState<Int>,
    private val appsFocusReturnRequest: MutableState<Int>,
    private val fileManagerFocusReturnRequest: MutableState<Int>,
) : Function0<Unit> {
    /**
     * A new instance is needed whenever drawerClosed changes, since an existing one keeps passing
     * the flag it was built with.
     */
    override fun invoke() = AppRootContent.onFocusReset(drawerClosed, currentScreen,
        remoteFocusInitializedScreen,
        homeFocusReturnRequest,
        iptvFocusReturnRequest,
        mediathekFocusReturnRequest,
        mediathekArticleFocusReturnRequest,
        settingsFocusReturnRequest,
        iptvListSettingsFocusReturnRequest,
        userSettingsFocusReturnRequest,
        appsFocusReturnRequest,
        fileManagerFocusReturnRequest
    )
}
