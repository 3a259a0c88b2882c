package eu.zallerex.tvplayer

/**
 * Logs this device out on the server (delete_user_device), as a reset does first. Returns the
 * deleteUserDevice result unchanged; errors are not caught here.
 */
internal suspend fun remoteLogout(
    email: String,
    apiToken: String
) = AccountApi.deleteUserDevice(email, apiToken)
