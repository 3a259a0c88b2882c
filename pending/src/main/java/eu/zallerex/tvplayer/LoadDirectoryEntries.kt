package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

/**
 * Reads currentDirectoryPath once, at call time; a null path goes to the repository as is.
 */
internal suspend fun loadDirectoryEntries(
    repository: FileManagerRepository,
    root: FileManagerStorageRoot,
    currentDirectoryPath: MutableState<String?>
): List<FileManagerEntry> = repository.listDirectory(root, currentDirectoryPath.value)
