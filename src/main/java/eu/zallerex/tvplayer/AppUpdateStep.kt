/*
 * States of the app update flow: idle, checking, update results, download, verification,
 * installation, a blocked debug update, and failure.
 */
package eu.zallerex.tvplayer

enum class AppUpdateStep {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    PREPARING_DOWNLOAD,
    DOWNLOADING,
    VERIFYING_FILE,
    DEBUG_UPDATE_BLOCKED,
    PREPARING_INSTALLATION,
    INSTALLER_OPENED,
    FAILED,
}
