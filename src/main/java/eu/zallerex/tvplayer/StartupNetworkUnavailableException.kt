/*
 * Exception with a message and an optional cause, both passed to Exception.
 */
package eu.zallerex.tvplayer

class StartupNetworkUnavailableException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
