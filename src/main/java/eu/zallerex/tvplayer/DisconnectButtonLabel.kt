/*
 * Renders the confirm button's content: while disconnectInProgress is true, an 18 dp spinner and
 * an 8 dp gap come before the confirm text. Reading the state's value here makes the label
 * recompose whenever the flag changes.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DisconnectButtonLabel(
    disconnectInProgress: MutableState<Boolean>
) {
    if (disconnectInProgress.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
    }

    Text(stringResource(R.string.confirm))
}
