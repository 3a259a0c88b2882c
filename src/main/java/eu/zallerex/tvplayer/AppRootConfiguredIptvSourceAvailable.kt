package eu.zallerex.tvplayer

import android.content.Context

/** True when at least one local IPTV playlist is configured. */
internal suspend fun AppRootConfiguredIptvSourceAvailable(
    context: Context
): Boolean = LocalIptvPlaylistRepository.readPlaylists(context).isNotEmpty()
