/*
 * Saves a channel's favorite flag and then reads it back from storage, so the UI shows the stored
 * value rather than the requested one. Listeners are notified only after that.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun toggleChannelFavorite(
    context: Context,
    channel: IptvChannel,
    requestedFavoriteState: Boolean,
    onFavoriteChannelsChanged: suspend () -> Unit,
    isSelectedChannelFavorite: MutableState<Boolean>
) {
    var stateConfirmed = false
    try {
        IptvStorage.setChannelFavorite(
            context = context,
            channel = channel,
            favorite = requestedFavoriteState
        )
        val confirmedState = IptvStorage.isFavoriteChannel(context, channel.channelId)
        isSelectedChannelFavorite.value = confirmedState
        // Once this is set, a failure in the change callback leaves the confirmed shown state
        // untouched.
        stateConfirmed = true
        onFavoriteChannelsChanged()
    } catch (error: CancellationException) {
        // Coroutine cancellation is rethrown so it is not logged as a save failure.
        throw error
    } catch (error: Exception) {
        // If the state was not confirmed, the shown state is set to the opposite of the requested one.
        if (!stateConfirmed) {
            isSelectedChannelFavorite.value = !requestedFavoriteState
        }
        Log.e("IptvScreen", "Der Favoritenstatus konnte nicht gespeichert werden.", error)
    }
}
