/*
 * IOException that holds a string resource id and format arguments for a user-facing message.
 * logMessage becomes the exception message.
 */
package eu.zallerex.tvplayer

import java.io.IOException

class AppUpdateException(
    val messageRes: Int,
    vararg val formatArgs: Any,
    logMessage: String,
) : IOException(logMessage)
