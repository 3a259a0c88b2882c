/*
 * Shows a full-screen placeholder with a single centered headline title on the theme background,
 * and sends the Home key to AppState.goHome().
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

@Composable
fun EmptyScreen(
    title: String,
) {
    // onPreviewKeyEvent on the outermost Box sees each key event before any descendant does, so
    // Home is caught here first.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Home) {
                    AppState.goHome()
                    // Returning true consumes the event, so nothing further down handles this Home
                    // press.
                    true
                } else {
                    // Any other key or event type is left unconsumed for normal handling.
                    false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The Column fills the Box and scrolls vertically, so a title taller than the screen can
        // still be scrolled. Arrangement.Center keeps it centered when it fits.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium
            )
        }
    }
}
