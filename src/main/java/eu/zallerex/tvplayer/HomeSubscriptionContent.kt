/*
 * Fills a row with the subscription check label and puts a small spinner before it while a check
 * is running. Both pieces use onSecondaryContainer so they stay readable on a secondary container
 * background, and the RowScope receiver means it can only be called inside a Row.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.HomeSubscriptionContent(subscriptionCheckInProgress: Boolean) {
    if (subscriptionCheckInProgress) {
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            strokeWidth = 3.dp,
        )
        // The 14 dp gap is added only together with the spinner, so the idle label has no leading
        // space.
        Spacer(modifier = Modifier.width(14.dp))
    }
    Text(
        text = stringResource(R.string.home_subscription_check),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}
