/*
 * Parses an account reply into state, otp and token, trimming each one. A missing, JSON-null or
 * blank otp or token becomes Kotlin null.
 */
package eu.zallerex.tvplayer

import org.json.JSONObject

data class AccountApiResponse(
    val state: String,
    val otp: String?,
    val token: String?,
) {
    companion object {
        fun fromJson(json: JSONObject): AccountApiResponse =
            AccountApiResponse(
                state = json.optString("state").trim(),
                otp = json.nullableString("otp"),
                token = json.nullableString("token"),
            )

        private fun JSONObject.nullableString(key: String): String? =
            if (has(key) && !isNull(key)) {
                // A value that is blank after trimming counts as absent, so "  " gives null.
                optString(key).trim().takeIf { it.isNotEmpty() }
            } else {
                null
            }
    }
}
