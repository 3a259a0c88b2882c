/*
 * Copies the result of an IPTV check into a mutable DataStore preferences snapshot. Plain strings
 * are stored as they are, while lists and JSON objects are stored as JSON text, so readers must
 * parse them back.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONArray
import org.json.JSONObject

internal fun applyCheckIptvData(
    preferences: MutablePreferences,
    responseDevU18: String,
    iptvKey: String,
    iptvEpgUrls: List<String>,
    iptvServerUrls: List<String>,
    iptvLiveUrl: String,
    iptvArchivUrl: String,
    iptvLogoUrl: String,
    iptvLandCode: JSONObject,
    iptvLandTranslate: JSONObject,
    iptvGroupsTranslate: JSONObject,
    iptvChannels: JSONObject
) {
    // A blank DEV_U18 value leaves any previously stored value unchanged instead of overwriting
    // it.
    if (responseDevU18.isNotBlank()) {
        preferences[AppPreferenceKeys.DEV_U18] = responseDevU18
    }
    preferences[AppPreferenceKeys.IPTV_KEY] = iptvKey
    // Lists become JSON array text, for example listOf("a", "b") is stored as ["a","b"], so an
    // empty list is stored as [].
    preferences[AppPreferenceKeys.IPTV_EPG_URL] = JSONArray(iptvEpgUrls).toString()
    preferences[AppPreferenceKeys.IPTV_SERVER_URLS] = JSONArray(iptvServerUrls).toString()
    preferences[AppPreferenceKeys.IPTV_LIVE_URL] = iptvLiveUrl
    preferences[AppPreferenceKeys.IPTV_ARCHIV_URL] = iptvArchivUrl
    preferences[AppPreferenceKeys.IPTV_LOGO_URL] = iptvLogoUrl
    preferences[AppPreferenceKeys.IPTV_LAND_CODE] = iptvLandCode.toString()
    preferences[AppPreferenceKeys.IPTV_LAND_TRANSLATE] = iptvLandTranslate.toString()
    preferences[AppPreferenceKeys.IPTV_GROUPS_TRANSLATE] = iptvGroupsTranslate.toString()
    preferences[AppPreferenceKeys.IPTV_CHANNELLIST] = iptvChannels.toString()
}
