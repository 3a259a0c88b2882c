package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds the composable lambdas of the no-network screen as single,
 * shared instances so that they are not recreated on each recomposition.
 */
public object `ComposableSingletons$NoNetworkScreenKt` {

  /** Centered message telling that no network is available. */
  internal val lambda_1: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.no_network_message),
      modifier = Modifier.padding(horizontal = 32.dp, vertical = 28.dp),
      color = Color.Black,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.titleMedium
    )
  }

  /** Label of the retry button. */
  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.no_network_retry),
      style = MaterialTheme.typography.titleMedium
    )
  }

  /** Label of the network settings button. */
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.no_network_network_settings),
      style = MaterialTheme.typography.titleMedium
    )
  }
}
