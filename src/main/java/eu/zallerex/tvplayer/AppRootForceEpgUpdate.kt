package eu.zallerex.tvplayer

import java.util.concurrent.CancellationException

/*
 * Performs a manual EPG update.
 */
internal suspend fun forceEpgUpdate(epgRepository: EpgRepository) {
    try {
        val result = epgRepository.forceUpdate()
        // Every result, including FAILED and MISSING_URL, is ignored; listing all of them keeps
        // this when exhaustive.
        when (result) {
            EpgRepository.EpgUpdateResult.SUCCESS,
            EpgRepository.EpgUpdateResult.NOT_REQUIRED,
            EpgRepository.EpgUpdateResult.ALREADY_RUNNING,
            EpgRepository.EpgUpdateResult.MISSING_URL,
            EpgRepository.EpgUpdateResult.FAILED -> {
                // Wynik aktualizacji nie jest tutaj dalej uzywany.
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still stops the caller.
        throw e
    } catch (e: Exception) {
        // Ignoruj cichutko.
    }
}
