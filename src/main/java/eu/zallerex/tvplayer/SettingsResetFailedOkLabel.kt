package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds a composable lambda of the settings screen as a single,
 * shared instance so that it is not recreated on each recomposition.
 */
internal object SettingsResetFailedOkLabel {

  /** Label of the OK button. */
  internal val content: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dialog_ok))
  }
}
