/*
 * Runs an action and reports any Exception through onError as an ErrorCode instead of letting it
 * propagate. AppException passes its own code, other exceptions map to UNKNOWN, and cancellation
 * is rethrown.
 */
package eu.zallerex.tvplayer

import java.util.concurrent.CancellationException

object SafetyManager {
    fun runSafely(
        onError: (ErrorCode) -> Unit,
        action: () -> Unit
    ) {
        try {
            action()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: AppException) {
            onError(cause.errorCode)
        } catch (cause: Exception) {
            onError(ErrorCode.UNKNOWN)
        }
    }
}
