/*
 * Maps an ErrorCode to its localized message text through string resources; a null code yields
 * null, so callers can pass an optional error straight through.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ErrorManager {
    @Composable
    fun message(code: ErrorCode?): String? = when (code) {
        null -> null
        ErrorCode.UNKNOWN -> stringResource(R.string.error_unknown)
        ErrorCode.FILE_NOT_FOUND -> stringResource(R.string.error_file_not_found)
        ErrorCode.NETWORK_ERROR -> stringResource(R.string.error_network)
        ErrorCode.NO_PERMISSION -> stringResource(R.string.error_no_permission)
        ErrorCode.PLAYER_ERROR -> stringResource(R.string.error_player)
        ErrorCode.DATABASE_ERROR -> stringResource(R.string.error_database)
        ErrorCode.XML_ERROR -> stringResource(R.string.error_xml)
        ErrorCode.JSON_ERROR -> stringResource(R.string.error_json)
        ErrorCode.INSTALL_ERROR -> stringResource(R.string.error_install)
        ErrorCode.UPDATE_ERROR -> stringResource(R.string.error_update)
        ErrorCode.TEST_ERROR -> stringResource(R.string.error_test)
    }
}
