/*
 * Shows the current time as a rounded badge whose first separator character blinks once per
 * second. A coroutine loop rewrites two pieces of Compose state, the formatted text and the
 * separator visibility, on each whole-second boundary. The render step then splits the text at its
 * first non-digit character.
 */
package eu.zallerex.tvplayer

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.zallerex.tvplayer.ui.theme.AppTheme
import java.util.Date
import kotlinx.coroutines.delay

private const val CLOCK_REFRESH_INTERVAL_MILLIS = 1000L
private const val CLOCK_BACKGROUND_ALPHA = 0.80f

@Composable
fun ClockBadge(
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    val context = LocalContext.current
    // Keyed on the context so that the platform's time format, which follows the device's
    // 12/24-hour setting, is rebuilt only when the context changes.
    val formatter = remember(context) { DateFormat.getTimeFormat(context) }
    // Seeded with the time right away so that the first frame shows a clock before the effect has
    // run.
    var clockText by remember { mutableStateOf(formatter.format(Date())) }
    var showTimeSeparator by remember { mutableStateOf(true) }

    // Restarts if the formatter changes and is cancelled when the badge leaves composition. The
    // delay call is where that cancellation ends the endless loop.
    LaunchedEffect(formatter) {
        while (true) {
            val now = System.currentTimeMillis()
            clockText = formatter.format(Date(now))
            // Even seconds show the separator and odd seconds hide it. For example, now =
            // 12_345_678 gives 12345, which is odd, so the separator is hidden.
            showTimeSeparator = (now / CLOCK_REFRESH_INTERVAL_MILLIS) % 2 == 0L
            // Sleeps until the next whole second, for example 1000 - 678 = 322 ms, so that updates
            // stay aligned to second boundaries.
            val delayMillis = CLOCK_REFRESH_INTERVAL_MILLIS - (now % CLOCK_REFRESH_INTERVAL_MILLIS)
            delay(delayMillis)
        }
    }

    // For "14:05" this is index 2. If the text has no non-digit character, the result is -1 and
    // the text is drawn without blinking.
    val separatorIndex = clockText.indexOfFirst { character ->
        !character.isDigit()
    }
    val normalTextColor = AppTheme.colors.text

    Box(
        modifier = modifier
            .tvFocusDisabled()
            .background(
                AppTheme.colors.background.copy(alpha = CLOCK_BACKGROUND_ALPHA),
                RoundedCornerShape(if (compact) 10.dp else 14.dp)
            )
            .padding(
                horizontal = if (compact) 10.dp else 16.dp,
                vertical = if (compact) 4.dp else 8.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = buildAnnotatedString {
                if (separatorIndex < 0) {
                    append(clockText)
                } else {
                    append(clockText.substring(0, separatorIndex))
                    withStyle(
                        SpanStyle(
                            color = if (showTimeSeparator) normalTextColor else Color.Transparent
                        )
                    ) {
                        append(clockText[separatorIndex])
                    }
                    append(clockText.substring(separatorIndex + 1))
                }
            },
            color = normalTextColor,
            fontSize = if (compact) 16.sp else 22.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
