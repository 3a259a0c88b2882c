package eu.zallerex.tvplayer

/**
 * Suspends; results and exceptions come straight from repository.loadStorageRoots.
 */
internal suspend fun loadStorageRoots(
    repository: FileManagerRepository
): List<FileManagerStorageRoot> = repository.loadStorageRoots()
