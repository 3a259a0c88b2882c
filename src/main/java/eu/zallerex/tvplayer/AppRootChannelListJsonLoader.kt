package eu.zallerex.tvplayer

import android.content.Context

/** Reads the stored IPTV channel list JSON. */
internal suspend fun AppRootChannelListJsonLoader(context: Context): String? =
    IptvStorage.readChannelListJson(context)
