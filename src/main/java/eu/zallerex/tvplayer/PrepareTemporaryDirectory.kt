/*
 * Prepares the temporary EPG channel directory: it is wiped when no channels are to be resumed,
 * and is then created if it is absent.
 */
package eu.zallerex.tvplayer

import java.io.File
import java.io.IOException
import kotlin.io.deleteRecursively

private fun prepareTemporaryDirectory(
    resumeSavedIptvChannelIds: Set<String>,
    temporaryDirectory: File,
) {
    // Ohne fortzusetzende Sender wird das temporäre Verzeichnis vollständig geleert.
    if (resumeSavedIptvChannelIds.isEmpty()) temporaryDirectory.deleteRecursively()
    // exists() is checked first because mkdirs() returns false for a directory that is already
    // there, which would otherwise throw.
    if (!temporaryDirectory.exists() && !temporaryDirectory.mkdirs()) {
        throw IOException("Das temporäre EPG-Senderverzeichnis konnte nicht erstellt werden.")
    }
}
