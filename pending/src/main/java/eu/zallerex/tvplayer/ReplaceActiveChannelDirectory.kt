package eu.zallerex.tvplayer

import java.io.File
import java.io.FileFilter
import java.io.IOException

internal class ReplaceActiveChannelDirectory(
            private val backupDirectory: File,
            private val activeDirectory: File,
            private val temporaryDirectory: File
        ) {
            fun invoke(): Boolean {
                // A leftover backup is removed first, so the active directory can be renamed onto
                // that path.
                backupDirectory.deleteRecursively()
                if (activeDirectory.exists() && !activeDirectory.renameTo(backupDirectory)) {
                    throw IOException("Das vorhandene EPG-Senderverzeichnis konnte nicht gesichert werden.")
                }
                return try {
                    // A rename can fail, for example across file systems. Copying and then
                    // deleting the temporary directory is the fallback.
                    if (!temporaryDirectory.renameTo(activeDirectory)) {
                        temporaryDirectory.copyRecursively(activeDirectory, overwrite = true)
                        temporaryDirectory.deleteRecursively()
                    }
                    val activeIndexFile = File(activeDirectory, "channel_index.dat")
                    EpgStorage.validateDataFile(activeIndexFile)
                    // Collects non-empty .xml files under <provider>/channels for every
                    // subdirectory. At least one is required.
                    val validDataFileCount = activeDirectory
                        .listFiles()
                        .orEmpty()
                        .filter { it.isDirectory }
                        .flatMap { providerDirectory ->
                            File(providerDirectory, "channels").listFiles(
                                FileFilter { file ->
                                    file.isFile && file.name.endsWith(".xml") && file.length() > 0L
                                }
                            ).orEmpty().toList()
                        }
                    if (validDataFileCount.isEmpty()) {
                        throw IOException("Der neue EPG-Bestand enthält keine gültigen Senderdateien.")
                    }
                    // The backup is dropped only after both checks pass, and its deletion result
                    // is what this method returns.
                    backupDirectory.deleteRecursively()
                } catch (error: Exception) {
                    // Roll back to the previous directory if the new one cannot be activated
                    activeDirectory.deleteRecursively()
                    // With no backup, because there was no previous active directory, the rollback
                    // leaves no active directory.
                    if (backupDirectory.exists()) {
                        backupDirectory.renameTo(activeDirectory)
                    }
                    throw error
                }
            }
        }
