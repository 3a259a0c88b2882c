/*
 * Fills a row-scoped add button: while a playlist check runs, it shows a small on-primary spinner,
 * and otherwise it shows the add label.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.AddButtonContent(playlistCheckInProgress: MutableState<Boolean>) {
    // Reading the state here recomposes the content whenever addPlaylistFromUrl or its caller
    // flips the flag.
    if (playlistCheckInProgress.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
    } else {
        Text(text = stringResource(R.string.iptv_list_settings_add))
    }
}
