/*
 * Declares the typed DataStore Preferences keys the app persists, so each setting has one shared
 * name and value type. Most keys hold strings for account, device, IPTV and Mediathek data. One
 * holds an Int interval and five hold Long EPG update timestamps. USER_DATA_KEYS gathers a subset
 * of the keys into one list.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object AppPreferenceKeys {
    /**
     * The string passed to each factory is the name the value is saved under. Changing it leaves
     * earlier saved values unreachable, while renaming only the Kotlin property changes nothing on
     * disk.
     */
    val API_TOKEN = stringPreferencesKey("api_token")
    val NAME = stringPreferencesKey("name")
    val VNAME = stringPreferencesKey("vname")
    val MAIL = stringPreferencesKey("mail")
    val DEV_NAME = stringPreferencesKey("dev_name")
    val DEV_KDNR = stringPreferencesKey("dev_kdnr")
    val DEV_STATE = stringPreferencesKey("dev_state")
    val DEV_U18 = stringPreferencesKey("dev_u18")
    val PAY_UNTIL = stringPreferencesKey("pay_until")
    val IPTV_KEY = stringPreferencesKey("iptv_key")
    val IPTV_EPG_URL = stringPreferencesKey("iptv_epg_url")
    val IPTV_LIVE_URL = stringPreferencesKey("iptv_live_url")
    val IPTV_ARCHIV_URL = stringPreferencesKey("iptv_archiv_url")
    val IPTV_SERVER_URLS = stringPreferencesKey("iptv_server_url")
    val IPTV_LOGO_URL = stringPreferencesKey("iptv_logo_url")
    val IPTV_LAND_CODE = stringPreferencesKey("iptv_land_code")
    val IPTV_LAND_TRANSLATE = stringPreferencesKey("iptv_land_translate")
    val IPTV_GROUPS_TRANSLATE = stringPreferencesKey("iptv_groups_translate")
    val IPTV_CHANNELLIST = stringPreferencesKey("iptv_channellist")
    val IPTV_LAST_SELECTED_COUNTRY = stringPreferencesKey("iptv_last_selected_country")
    val IPTV_LAST_SELECTED_CHANNEL = stringPreferencesKey("iptv_last_selected_channel")
    val IPTV_LAST_CHANNEL_LIST_MODE = stringPreferencesKey("iptv_last_channel_list_mode")
    val IPTV_RECENT_CHANNELS = stringPreferencesKey("iptv_recent_channels")
    val IPTV_FAVORITE_CHANNELS = stringPreferencesKey("iptv_favorite_channels")
    val MEDIATHEK_STATE = stringPreferencesKey("mediathek_state")
    val MEDIATHEK_LIST = stringPreferencesKey("mediathek_list")
    val MEDIATHEK_RECENT_HISTORY = stringPreferencesKey("mediathek_recent_history")
    val THEME_MODE = stringPreferencesKey("theme_mode")
    /**
     * Reading this key gives an Int, or null until a value has first been written.
     */
    val EPG_UPDATE_INTERVAL_DAYS = intPreferencesKey("epg_update_interval_days")
    /**
     * Epoch millisecond values are far larger than Int.MAX_VALUE (2147483647), so they need Long
     * keys.
     */
    val EPG_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS =
        longPreferencesKey("epg_last_successful_update_epoch_millis")
    val EPG_SERVER_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS =
        longPreferencesKey("epg_server_last_successful_update_epoch_millis")
    val EPG_LOCAL_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS =
        longPreferencesKey("epg_local_last_successful_update_epoch_millis")
    val EPG_SERVER_NEXT_PLANNED_UPDATE_EPOCH_MILLIS =
        longPreferencesKey("epg_server_next_planned_update_epoch_millis")
    val EPG_LOCAL_NEXT_PLANNED_UPDATE_EPOCH_MILLIS =
        longPreferencesKey("epg_local_next_planned_update_epoch_millis")

    /**
     * Lists the 27 string keys from API_TOKEN through MEDIATHEK_RECENT_HISTORY, in declaration
     * order. THEME_MODE and all EPG interval and timestamp keys are excluded, so any operation run
     * over this list leaves those settings untouched. A key declared above but missing here is not
     * covered by such an operation.
     */
    val USER_DATA_KEYS = listOf(
        API_TOKEN,
        NAME,
        VNAME,
        MAIL,
        DEV_NAME,
        DEV_KDNR,
        DEV_STATE,
        DEV_U18,
        PAY_UNTIL,
        IPTV_KEY,
        IPTV_EPG_URL,
        IPTV_LIVE_URL,
        IPTV_ARCHIV_URL,
        IPTV_SERVER_URLS,
        IPTV_LOGO_URL,
        IPTV_LAND_CODE,
        IPTV_LAND_TRANSLATE,
        IPTV_GROUPS_TRANSLATE,
        IPTV_CHANNELLIST,
        IPTV_LAST_SELECTED_COUNTRY,
        IPTV_LAST_SELECTED_CHANNEL,
        IPTV_LAST_CHANNEL_LIST_MODE,
        IPTV_RECENT_CHANNELS,
        IPTV_FAVORITE_CHANNELS,
        MEDIATHEK_STATE,
        MEDIATHEK_LIST,
        MEDIATHEK_RECENT_HISTORY
    )
}
