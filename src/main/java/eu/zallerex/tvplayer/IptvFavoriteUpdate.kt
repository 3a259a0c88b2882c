/*
 * Saves a channel's favorite flag through IptvStorage and then reloads the favorite-related
 * Compose states, so the UI shows the stored value. Each step has its own try block. Failures are
 * logged instead of thrown, and cancellation is rethrown so the calling coroutine still stops.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun setFavoriteAndRefresh(
    context: android.content.Context,
    channel: IptvChannel,
    favorite: Boolean,
    countries: MutableState<List<IptvCountry>>,
    favoriteChannels: MutableState<List<IptvChannel>>,
    selectedFavoriteChannelId: MutableState<String?>
) {
    try {
        IptvStorage.setChannelFavorite(context, channel, favorite)
    } catch (cancellationException: CancellationException) {
        // Rethrown before the general Exception handler below, which would otherwise swallow
        // coroutine cancellation.
        throw cancellationException
    } catch (exception: Exception) {
        Log.e("IptvScreen", "Der Favoritenstatus konnte nicht gespeichert werden.", exception)
        // Returning here skips the refresh when the save failed.
        return
    }

    try {
        refreshFavoriteChannelsAfterChange(
            context = context,
            countries = countries,
            favoriteChannels = favoriteChannels,
            selectedFavoriteChannelId = selectedFavoriteChannelId
        )
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (exception: Exception) {
        Log.e("IptvScreen", "Der Favoritenstatus konnte nicht gespeichert werden.", exception)
    }
}
