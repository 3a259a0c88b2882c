package eu.zallerex.tvplayer

/**
 * Returns the deleteUserDevice result unchanged; errors are not caught here.
 */
private suspend fun resetFailureDevice(
    email: String,
    apiToken: String
) = AccountApi.deleteUserDevice(email, apiToken)
