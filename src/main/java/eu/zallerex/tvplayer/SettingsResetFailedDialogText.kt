package eu.zallerex.tvplayer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds a composable lambda of the settings screen as a single,
 * shared instance so that it is not recreated on each recomposition.
 */
internal object SettingsResetFailedDialogText {

  /** Message shown when resetting the app failed. */
  internal val content: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_reset_app_failed))
  }
}
