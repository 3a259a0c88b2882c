/*
 * Adds or removes a channel in the stored favorites, matching on channel id, and returns the list
 * exactly as written.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setChannelFavorite(preferences: MutablePreferences, favorite: Boolean, cleanChannel: IptvChannel): List<IptvChannel> {
    val favorites = IptvStorage.parseFavoriteChannels(preferences[AppPreferenceKeys.IPTV_FAVORITE_CHANNELS].orEmpty())
            .filterNot { it.channelId == cleanChannel.channelId }
    // A favorited channel moves to the front: favoriting B in [A,B,C] gives [B,A,C], and
    // unfavoriting it gives [A,C].
    val updated = if (favorite) listOf(cleanChannel) + favorites else favorites
    preferences[AppPreferenceKeys.IPTV_FAVORITE_CHANNELS] = IptvStorage.favoriteChannelsToJson(updated).toString()
    return updated
}
