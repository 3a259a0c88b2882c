package eu.zallerex.tvplayer

import java.io.File

internal class DeleteTemporaryDirectory(private val temporaryDirectory: File) {
            /**
             * Returns false if anything could not be removed, and true if the directory never
             * existed.
             */
            fun invoke(): Boolean = temporaryDirectory.deleteRecursively()
        }
