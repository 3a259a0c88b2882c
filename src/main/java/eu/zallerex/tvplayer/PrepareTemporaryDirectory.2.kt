package eu.zallerex.tvplayer

import java.io.File
import java.io.IOException

internal class PrepareTemporaryDirectory(private val temporaryDirectory: File) {
            fun invoke() {
                // If deletion leaves the directory in place, mkdirs returns false and this throws.
                temporaryDirectory.deleteRecursively()
                if (!temporaryDirectory.mkdirs()) {
                    throw IOException("Das temporäre EPG-Senderverzeichnis konnte nicht erstellt werden.")
                }
            }
        }
