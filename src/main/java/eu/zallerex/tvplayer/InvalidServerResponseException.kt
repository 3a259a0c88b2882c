/*
 * An IOException with a message and optional cause, null by default.
 */
package eu.zallerex.tvplayer

import java.io.IOException

internal class InvalidServerResponseException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
