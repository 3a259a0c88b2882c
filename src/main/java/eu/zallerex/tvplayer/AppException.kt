package eu.zallerex.tvplayer

/**
 * Exception carrying an [ErrorCode].
 */
internal class AppException(
    val errorCode: ErrorCode,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
