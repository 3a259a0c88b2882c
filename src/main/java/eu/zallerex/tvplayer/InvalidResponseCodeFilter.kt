/*
 * Matches Media3 HTTP invalid-response-code exceptions; any other value, null included, gives
 * false.
 */
package eu.zallerex.tvplayer

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource

@OptIn(UnstableApi::class)
private object InvalidResponseCodeFilter : (Any?) -> Boolean {
    override fun invoke(error: Any?): Boolean =
        error is HttpDataSource.InvalidResponseCodeException
}
