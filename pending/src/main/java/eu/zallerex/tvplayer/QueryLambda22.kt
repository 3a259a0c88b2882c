/*
 * Binds a coroutine scope, two states and a StartupRepository, and hands each incoming query
 * string to onQuery22 along with them.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class QueryLambda22(
    val scope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val repository: StartupRepository,
) : (String) -> Unit {
    override fun invoke(query: String) {
        onQuery22(scope, state1, state2, repository, query)
    }
}
