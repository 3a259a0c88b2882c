/*
 * Returns the staging directory for one EPG data source, working on the IO dispatcher and emptying
 * it first unless resumeExisting asks to keep what is already there.
 */
package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EpgStorage.prepareSourceStagingDirectory(
    context: Context,
    source: EpgStorage.EpgDataSource,
    resumeExisting: Boolean
): File = withContext(Dispatchers.IO) {
    val directory = EpgStorage.sourceStagingDirectory(context, source)
    if (!resumeExisting) {
        directory.deleteRecursively()
    }
    // mkdirs returns false when the directory already exists, so existence is checked first and
    // only a real creation failure throws IOException.
    if (!directory.exists() && !directory.mkdirs()) {
        throw IOException("Das temporäre EPG-Quellverzeichnis konnte nicht erstellt werden.")
    }
    directory
}
