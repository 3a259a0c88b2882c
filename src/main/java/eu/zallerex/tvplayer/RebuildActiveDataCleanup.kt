/*
 * Deletes the temporary rebuild directory; returns false if any entry survives.
 */
package eu.zallerex.tvplayer

import java.io.File

internal fun rebuildActiveDataCleanup(temporaryDirectory: File) = temporaryDirectory.deleteRecursively()
