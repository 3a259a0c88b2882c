/*
 * Holds the state of the in-app update flow: the current step, the update info, the server version
 * code, the download progress and an error message. A derived flag says whether that step should
 * block the rest of the app.
 */
package eu.zallerex.tvplayer

data class AppUpdateUiState(
    val step: AppUpdateStep = AppUpdateStep.IDLE,
    val updateInfo: AppUpdateInfo? = null,
    val serverVersionCode: Int = 0,
    val progress: Float = 0f,
    val errorMessage: String = ""
) {
    /**
     * True for the nine listed steps only; any other step, including the default IDLE, yields
     * false.
     */
    val blocksApp: Boolean
        get() = step == AppUpdateStep.UP_TO_DATE ||
            step == AppUpdateStep.UPDATE_AVAILABLE ||
            step == AppUpdateStep.PREPARING_DOWNLOAD ||
            step == AppUpdateStep.DOWNLOADING ||
            step == AppUpdateStep.VERIFYING_FILE ||
            step == AppUpdateStep.DEBUG_UPDATE_BLOCKED ||
            step == AppUpdateStep.PREPARING_INSTALLATION ||
            step == AppUpdateStep.INSTALLER_OPENED ||
            step == AppUpdateStep.FAILED
}
