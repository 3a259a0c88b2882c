/*
 * Names the error categories that ErrorManager turns into user-facing message text.
 */
package eu.zallerex.tvplayer

enum class ErrorCode {
    UNKNOWN, FILE_NOT_FOUND, NETWORK_ERROR, NO_PERMISSION,
    PLAYER_ERROR, DATABASE_ERROR, XML_ERROR, JSON_ERROR,
    INSTALL_ERROR, UPDATE_ERROR, TEST_ERROR
}
