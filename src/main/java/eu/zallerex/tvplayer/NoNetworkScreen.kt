/*
 * Shows a full-screen TV notice for when no network is available, with a retry button and a button
 * that opens the system network settings. The root Box sees every key before the buttons do. Home
 * calls onHome, and any key pressed while neither button holds focus sends focus back to retry and
 * is consumed. Each button writes its focus state into a flag that the root handler reads, and
 * each button's own key handler moves focus between the two buttons through their FocusRequesters.
 * Opening settings tries the network panel first, then the Wi-Fi panel, and ignores failure of
 * both.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Fraction of the screen height by which the overlay's control points sit below the curve's start.
 * On a 1080 px tall screen this is 162 px.
 */
private const val NO_NETWORK_OVERLAY_OVAL_DEPTH = 0.15f

/**
 * Fraction of the screen height where the overlay curve meets both side edges. On a 1080 px
 * screen, curveY is 540.
 */
private const val NO_NETWORK_OVERLAY_START_POSITION = 0.50f

@Composable
fun NoNetworkScreen(
    onRetry: () -> Unit,
    onHome: () -> Unit
) {
    // Read here during composition so the settings button's click lambda can use it to start an
    // activity.
    val context = LocalContext.current
    // Remembered so the same requester stays attached to the retry button's focusRequester
    // modifier across recompositions.
    val retryFocusRequester = remember { FocusRequester() }
    val networkSettingsFocusRequester = remember { FocusRequester() }
    // Written by the buttons' onFocusChanged callbacks and read by the root key handler to tell
    // whether focus has left both buttons.
    var retryButtonFocused by remember { mutableStateOf(false) }
    var networkSettingsButtonFocused by remember { mutableStateOf(false) }

    // The retry button takes the focus as the screen shows, so the first OK retries.
    LaunchedEffect(Unit) { retryFocusAfterDelay(retryFocusRequester) }

    // Preview key events pass from the root down to the focused node, so this handler runs before
    // the buttons' own navigation handlers. Returning true here keeps them from seeing the key.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home) {
                    // Checked before the focus test, so Home works whether or not a button holds
                    // focus.
                    onHome()
                    return@onPreviewKeyEvent true
                }

                // Any key press while neither button is focused brings focus back to the retry button.
                if (
                    keyEvent.type == KeyEventType.KeyDown &&
                    !retryButtonFocused &&
                    !networkSettingsButtonFocused
                ) {
                    // The result of the request is ignored. The key is consumed either way, so the
                    // press that restores focus does not also click or move.
                    retryFocusRequester.requestFocusSafely()
                    true
                } else {
                    // A button holds focus, so the key goes on to that button's navigation handler
                    // and the default handling.
                    false
                }
            }
            .background(Color.Black)
    ) {
        // ContentScale.Crop fills the screen and keeps the image's aspect ratio, cutting off
        // whatever overflows.
        Image(
            painter = painterResource(R.drawable.splash_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Darkens the lower part of the screen below a curve that bulges downward in the middle.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val curveY = size.height * NO_NETWORK_OVERLAY_START_POSITION
            val ovalDepth = size.height * NO_NETWORK_OVERLAY_OVAL_DEPTH
            val overlayPath = Path().apply {
                moveTo(0f, curveY)
                // Both control points sit at curveY + ovalDepth, so at t = 0.5 the curve reaches
                // curveY + 0.75 × ovalDepth. At a height of 1080 that is 540 + 121.5 = 661.5 px,
                // while both ends stay at 540.
                cubicTo(
                    size.width * 0.22f,
                    curveY + ovalDepth,
                    size.width * 0.78f,
                    curveY + ovalDepth,
                    size.width,
                    curveY
                )
                // Runs down the right edge and back along the bottom, so close() fills the whole
                // region below the curve.
                lineTo(size.width, size.height)
                lineTo(0f, size.height)
                close()
            }

            // The gradient runs from curveY to the bottom edge: black, then 90% black in the
            // middle, then black again. Where the curve dips, the shape starts below curveY and
            // picks up the gradient partway along.
            drawPath(
                path = overlayPath,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Black,
                        Color.Black.copy(alpha = 0.9f),
                        Color.Black
                    ),
                    startY = curveY,
                    endY = size.height
                )
            )
        }

        // A 12% black wash over the image and the overlay together. It is drawn before the Column,
        // so the text and buttons are not dimmed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.12f))
        )

        // After padding, the two weighted children split the height 42 to 58. The icon area is
        // centred in the upper share, and the message and buttons start at the top of the lower
        // share.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.42f),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.WifiOff,
                    contentDescription = stringResource(R.string.no_network_icon_description),
                    modifier = Modifier.size(192.dp),
                    tint = Color.White
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.58f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The translucent white card keeps the black message readable over the background
                // image.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.68f)
                        .widthIn(min = 320.dp, max = 620.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    contentColor = Color.Black,
                    tonalElevation = 0.dp,
                    shadowElevation = 8.dp
                ) {
                    // Centered message telling that no network is available.
                    Text(
                        text = stringResource(R.string.no_network_message),
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 28.dp),
                        color = Color.Black,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                Column(
                    modifier = Modifier.width(260.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Down moves focus to the settings button. Up has no callback, so that key is
                    // left unconsumed for default handling.
                    Button(
                        onClick = onRetry,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .focusRequester(retryFocusRequester)
                            .onFocusChanged {
                                // hasFocus also counts focus held by a descendant of the button as
                                // the button being focused.
                                retryButtonFocused = it.isFocused || it.hasFocus
                            }
                            .noNetworkButtonNavigation(
                                onMoveDown = {
                                    networkSettingsFocusRequester.requestFocusSafely()
                                }
                            )
                            .tvFocusBorder(shape = RoundedCornerShape(14.dp)),
                        shape = RoundedCornerShape(14.dp),
                        colors = noNetworkButtonColors(),
                        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 12.dp)
                    ) {
                        // Label of the retry button.
                        Text(
                            text = stringResource(R.string.no_network_retry),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // Up returns focus to retry. Down is left unconsumed for default handling.
                    Button(
                        onClick = {
                            openNoNetworkSettings(context)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .focusRequester(networkSettingsFocusRequester)
                            .onFocusChanged {
                                // Setting this to false for both buttons is what makes the root
                                // handler take the next key.
                                networkSettingsButtonFocused = it.isFocused || it.hasFocus
                            }
                            .noNetworkButtonNavigation(
                                onMoveUp = {
                                    retryFocusRequester.requestFocusSafely()
                                }
                            )
                            .tvFocusBorder(shape = RoundedCornerShape(14.dp)),
                        shape = RoundedCornerShape(14.dp),
                        colors = noNetworkButtonColors(),
                        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 12.dp)
                    ) {
                        // Label of the network settings button.
                        Text(
                            text = stringResource(R.string.no_network_network_settings),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Both buttons share these colours. The faded primary colours apply only while a button is
 * disabled.
 */
@Composable
private fun noNetworkButtonColors(): ButtonColors =
    ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.65f),
        disabledContentColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f)
    )

/**
 * A key counts as handled only when its callback exists and returns true. A null callback gives
 * null == true, which is false, so the key continues on to the next handler.
 */
private fun Modifier.noNetworkButtonNavigation(
    onMoveUp: (() -> Boolean)? = null,
    onMoveDown: (() -> Boolean)? = null
): Modifier {
    return onPreviewKeyEvent { keyEvent ->
        if (keyEvent.type != KeyEventType.KeyDown) {
            // Key-up events are never consumed, so a single press fires a move at most once.
            return@onPreviewKeyEvent false
        }
        when (keyEvent.key) {
            // Both callbacks passed in this file return whatever requestFocusSafely returns. So
            // the key is consumed only when that call reports true.
            Key.DirectionUp -> onMoveUp?.invoke() == true
            Key.DirectionDown -> onMoveDown?.invoke() == true
            else -> false
        }
    }
}



// Opens the network settings, falling back to the Wi-Fi settings if that fails.
internal fun openNoNetworkSettings(context: Context) {
    // The action is given as a raw string instead of a Settings constant. FLAG_ACTIVITY_NEW_TASK
    // lets startActivity work even when the context is not an Activity.
    val networkSettingsIntent = Intent("android.settings.NETWORK_SETTINGS")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val wifiSettingsIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // runCatching catches any exception from startActivity, for example when no activity handles
    // the action, and then tries the Wi-Fi panel.
    runCatching {
        context.startActivity(networkSettingsIntent)
    }.onFailure {
        // A failure here is dropped without a trace, so the button press has no visible effect.
        runCatching {
            context.startActivity(wifiSettingsIntent)
        }
    }
}
