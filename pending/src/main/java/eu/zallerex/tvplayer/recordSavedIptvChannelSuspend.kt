/*
 * Suspending wrapper that passes the shared checkpoint holder, context and channel key unchanged
 * to recordSavedIptvChannel.
 */
package eu.zallerex.tvplayer

import android.content.Context
import kotlin.jvm.internal.Ref

private suspend fun recordSavedIptvChannelSuspend(
    activeCheckpoint: Ref.ObjectRef<EpgUpdateCheckpoint.State>,
    context: Context,
    key: String,
) {
    recordSavedIptvChannel(activeCheckpoint, context, key)
}
