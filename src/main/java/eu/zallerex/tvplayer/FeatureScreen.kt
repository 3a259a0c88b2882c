/*
 * Shows a scrollable, centered test page with a crash-test button and a back button, both
 * forwarding to callbacks supplied by the caller. A preview key handler on the column sends the
 * Home key to AppState.goHome before any child sees it, so Home leaves the screen whichever button
 * has focus.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun FeatureScreen(
    onBack: () -> Unit,
    onCrashTest: () -> Unit
) {
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home) {
                    AppState.goHome()
                    // Returning true consumes the event so no child reacts to it, while false lets
                    // every other key reach the buttons.
                    true
                } else {
                    false
                }
            }
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This heading is a literal, unlike the button labels, which come from string resources.
        Text("Funktionsseite")
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onCrashTest) {
            Text(stringResource(R.string.test_crash))
        }
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onBack) {
            Text(stringResource(R.string.back))
        }
    }
}
