package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

/**
 * Holds the composable lambdas of the IPTV list settings screen as single,
 * shared instances so that they are not recreated on each recomposition.
 */
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$IptvListSettingsScreenKt` {

  /**
   * Each key given to composableLambdaInstance is distinct in this object because the runtime uses
   * it as the lambda's group key. Passing false makes the lambda untracked. The cast checks only
   * the Function3 interface, so a block of the wrong shape fails when this object is first
   * initialized.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(362224826, false, `ComposableSingletons$IptvListSettingsScreenKt$1`.INSTANCE)
      as Function3<RowScope, Composer, Int, Unit>

  /**
   * Function2 takes only the Composer and an Int, with no RowScope receiver, so this content is
   * not tied to a Row.
   */
  internal val lambda_2: Function2<Composer, Int, Unit> =
    composableLambdaInstance(1895086481, false, `ComposableSingletons$IptvListSettingsScreenKt$2`.INSTANCE)
      as Function2<Composer, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(462035893, false, `ComposableSingletons$IptvListSettingsScreenKt$3`.INSTANCE)
      as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1720052369, false, `ComposableSingletons$IptvListSettingsScreenKt$4`.INSTANCE)
      as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-154572594, false, `ComposableSingletons$IptvListSettingsScreenKt$5`.INSTANCE)
      as Function2<Composer, Int, Unit>

  internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-160266130, false, `ComposableSingletons$IptvListSettingsScreenKt$6`.INSTANCE)
      as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-36984464, false, `ComposableSingletons$IptvListSettingsScreenKt$7`.INSTANCE)
      as Function3<RowScope, Composer, Int, Unit>

  /** Title of the delete confirmation dialog. */
  internal val lambda_8: @Composable () -> Unit = {
    Text(stringResource(R.string.iptv_list_settings_delete_title))
  }

  /** Warning text of the delete confirmation dialog. */
  internal val lambda_9: @Composable () -> Unit = {
    Text(stringResource(R.string.iptv_list_settings_delete_warning))
  }
}
