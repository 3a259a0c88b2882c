/*
 * Treats a source as available only when it is a regular file with content.
 */
package eu.zallerex.tvplayer

import java.io.File

private suspend fun isRemainingSourceAvailable(remainingSource: File): Boolean {
        // A directory, a missing path or a zero-length file all give false.
        return remainingSource.isFile && remainingSource.length() > 0L
    }
