/*
 * Sends account requests. Each function builds an action map with trimmed fields and returns the
 * JSONObject reply from ServerApi.sendPost as is.
 */
package eu.zallerex.tvplayer

import org.json.JSONObject

object AccountApi {
    suspend fun requestOtp(email: String): JSONObject =
        ServerApi.sendPost(
            mapOf(
                "action" to "request_otp",
                "email" to email.trim(),
            ),
        )

    /**
     * Both the email and the code are trimmed, so a code typed as " 1234 " is sent as "1234".
     */
    suspend fun verifyOtp(email: String, otp: String): JSONObject =
        ServerApi.sendPost(
            mapOf(
                "action" to "verify_otp",
                "email" to email.trim(),
                "otp" to otp.trim(),
            ),
        )

    suspend fun deleteUserDevice(email: String, token: String): JSONObject =
        ServerApi.sendPost(
            mapOf(
                "action" to "delete_user_device",
                "email" to email.trim(),
                "token" to token.trim(),
            ),
        )
}
