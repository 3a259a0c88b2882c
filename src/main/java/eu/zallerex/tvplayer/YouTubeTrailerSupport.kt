/*
 * Plays a YouTube trailer full screen in a WebView that runs the IFrame Player API, with Compose
 * play/pause, time and timeline controls laid over it for D-pad use. Kotlin builds an HTML page
 * around the sanitized video id and language, and loads it under the embed host's base URL. The
 * page reports ready, progress and error through a JavaScript bridge; those callbacks post to the
 * UI thread and write Compose state. The controls read that state and send commands back by
 * evaluating calls to the page's window.zalleRex* functions. All state is remembered per video id,
 * and the WebView is torn down when the id changes or the player leaves composition.
 */
package eu.zallerex.tvplayer

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The embed host can be overridden through the JVM system property zallerex.youtube_embed_host. It
 * serves as the page's base URL, the referrer and the player origin, so all three change together.
 */
private val YOUTUBE_NOCOOKIE_HOST: String =
    System.getProperty("zallerex.youtube_embed_host", "https://www.youtube-nocookie.com")

/**
 * Script URL for the IFrame API, which can be overridden through its own system property; the page
 * loads it in a plain script tag in its head.
 */
private val YOUTUBE_IFRAME_API_URL: String =
    System.getProperty("zallerex.youtube_iframe_api_url", "https://www.youtube.com/iframe_api")

private val YOUTUBE_EMBED_REFERRER = "$YOUTUBE_NOCOOKIE_HOST/"

/**
 * The host string unchanged, with no trailing slash, passed to YT.Player as both host and
 * playerVars.origin.
 */
private val YOUTUBE_NOCOOKIE_ORIGIN = "$YOUTUBE_NOCOOKIE_HOST"

/**
 * One constant serves registration, removal on dispose and every window.<name> reference in the
 * generated page, so all of them stay in step.
 */
private const val YOUTUBE_JAVASCRIPT_BRIDGE_NAME = "ZalleRexYouTube"

/**
 * Seconds moved by each left or right press on the focused timeline.
 */
private const val YOUTUBE_SEEK_STEP_SECONDS = 10.0

/**
 * The values -1, 1 and 3 are the IFrame API's unstarted, playing and buffering codes, as reported
 * by getPlayerState through onPlayerProgress.
 */
private const val YOUTUBE_PLAYER_STATE_UNSTARTED = -1

private const val YOUTUBE_PLAYER_STATE_PLAYING = 1

private const val YOUTUBE_PLAYER_STATE_BUFFERING = 3

/**
 * App-local marker outside the API's state codes, set only by the bridge's onError. While it
 * holds, the buttons are disabled and togglePlayback and seekTo return early, but the next
 * progress report replaces it with whatever the API reports.
 */
private const val YOUTUBE_PLAYER_STATE_ERROR = -100

/**
 * Tag for the debug and warning logs about readiness, player errors and Media Integrity setup.
 */
private const val YOUTUBE_PLAYER_LOG_TAG = "YouTubeTrailerPlayer"

/**
 * The back key closes the player through four paths: BackHandler, the WebView's key listener and
 * both control key handlers. Each of them calls onClose and nothing else, so dismissal is left to
 * the caller.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun YouTubeTrailerPlayer(
    trailer: YouTubeTrailerResult,
    onClose: () -> Unit,
) {
    // Holds the live WebView so dispose and runPlayerJavascript can reach it. The factory sets it,
    // update refreshes it, and dispose clears it to null.
    val playerWebView = remember(trailer.videoId) {
        mutableStateOf<WebView?>(null)
    }

    // Becomes true once the page reports onPlayerReady. It gates focus, the buttons, seeking and
    // the slider.
    val playerReady = remember(trailer.videoId) {
        mutableStateOf(false)
    }

    // Last reported player state or the error marker. It starts as unstarted, which shows the play
    // icon.
    val playerState = remember(trailer.videoId) {
        mutableIntStateOf(YOUTUBE_PLAYER_STATE_UNSTARTED)
    }

    // The argument is true only while the state is playing or buffering; paused, ended, unstarted
    // and error all pass false.
    KeepScreenOnWhile(playerState.intValue == YOUTUBE_PLAYER_STATE_PLAYING || playerState.intValue == YOUTUBE_PLAYER_STATE_BUFFERING)

    // Written by the page's progress reports about every 500 ms, and also ahead of time by seekTo.
    val currentPositionSeconds = remember(trailer.videoId) {
        mutableDoubleStateOf(0.0)
    }

    // A value of 0 means the duration is not yet known. Seeking and the slider stay disabled until
    // a positive duration arrives.
    val durationSeconds = remember(trailer.videoId) {
        mutableDoubleStateOf(0.0)
    }

    // Play/pause gets focus once the player is ready; a right press moves focus from it to the
    // timeline.
    val playPauseFocusRequester = remember(trailer.videoId) {
        FocusRequester()
    }

    // Attached to the timeline Box rather than to the Slider, which cannot take focus. An up press
    // on the timeline returns focus to play/pause.
    val timelineFocusRequester = remember(trailer.videoId) {
        FocusRequester()
    }

    // Always enabled, so a system back press closes the player even while focus is on no control.
    BackHandler(enabled = true) {
        onClose()
    }

    // Tear-down order: the key listener and the bridge are detached first, loading is stopped and
    // the page replaced with about:blank, and destroy comes last because a destroyed WebView must
    // not be used again. Clearing the state afterwards makes any runPlayerJavascript block still
    // queued find null and do nothing.
    DisposableEffect(trailer.videoId) {
        onDispose {
            playerWebView.value?.apply {
                setOnKeyListener(null)
                removeJavascriptInterface(YOUTUBE_JAVASCRIPT_BRIDGE_NAME)
                stopLoading()
                loadUrl("about:blank")
                removeAllViews()
                destroy()
            }

            playerWebView.value = null
        }
    }

    // Restarts each time readiness flips. It does nothing while the player is not ready, then
    // waits 120 ms before moving focus to play/pause. runCatching swallows the exception
    // requestFocus throws if the requester is not attached yet.
    LaunchedEffect(playerReady.value) {
        if (!playerReady.value) {
            return@LaunchedEffect
        }

        delay(120)

        runCatching {
            playPauseFocusRequester.requestFocus()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Keyed like the state above, so a new video id gets its own WebView in place of the one
        // torn down.
        key(trailer.videoId) {
            // The factory runs once per key and builds, configures and loads the WebView. update
            // only re-stores the reference, so recomposition never reloads the page.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        setBackgroundColor(android.graphics.Color.BLACK)

                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )

                        // Keeping the WebView out of focus leaves D-pad focus with the Compose
                        // controls; the page also sets disablekb to 1.
                        isFocusable = false
                        isFocusableInTouchMode = false

                        // JavaScript is required for the IFrame API. Lifting the user-gesture
                        // requirement lets autoplay:1 and the playVideo call in onReady start
                        // sound without a tap.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        // Applied to the settings before any page is loaded; on failure it only
                        // logs and keeps the WebView's defaults.
                        enableYouTubeWebViewMediaIntegrityIfAvailable(settings)
                        webChromeClient = WebChromeClient()

                        // Limits the navigations this WebView carries out to the hosts accepted by
                        // isAllowedYouTubeUri.
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): Boolean {
                                val requestUri = request?.url ?: return true
                                return !isAllowedYouTubeUri(requestUri)
                            }
                        }

                        // Consumes only the back key-down; every other key returns false and is
                        // left to the WebView's default handling.
                        setOnKeyListener { _, keyCode, event ->
                            if (
                                keyCode == KeyEvent.KEYCODE_BACK &&
                                event.action == KeyEvent.ACTION_DOWN
                            ) {
                                onClose()
                                true
                            } else {
                                false
                            }
                        }

                        // The name must match window.ZalleRexYouTube used in the page script. An
                        // interface added with addJavascriptInterface is only visible to pages loaded
                        // after the call, so this must stay before loadDataWithBaseURL.
                        addJavascriptInterface(
                            YouTubePlayerJavascriptBridge(
                                onReady = { durationValueSeconds ->
                                    post {
                                        // Bridge methods are called off the main thread, so each
                                        // callback posts to the WebView's UI thread before
                                        // touching Compose state. Negative durations are clamped
                                        // to 0, which keeps seeking disabled.
                                        playerReady.value = true
                                        durationSeconds.doubleValue = durationValueSeconds.coerceAtLeast(0.0)
                                        Log.d(YOUTUBE_PLAYER_LOG_TAG, "YouTube-IFrame-Player ist bereit.")
                                    }
                                },
                                onProgress = { positionValueSeconds, durationValueSeconds, stateValue ->
                                    post {
                                        // Each report overwrites position, duration and state
                                        // together, which also replaces an earlier error marker
                                        // with the live state.
                                        currentPositionSeconds.doubleValue = positionValueSeconds.coerceAtLeast(0.0)
                                        durationSeconds.doubleValue = durationValueSeconds.coerceAtLeast(0.0)
                                        playerState.intValue = stateValue
                                    }
                                },
                                onError = { errorCode ->
                                    post {
                                        // Only the state write is posted; the warning below is
                                        // logged right away on the bridge's thread.
                                        playerState.intValue = YOUTUBE_PLAYER_STATE_ERROR
                                    }

                                    Log.w(YOUTUBE_PLAYER_LOG_TAG, "YouTube-IFrame-Player meldet Fehlercode $errorCode.")
                                },
                            ),
                            YOUTUBE_JAVASCRIPT_BRIDGE_NAME,
                        )

                        // Stored before loading starts, so dispose and the controls can find the
                        // WebView even if the page never finishes loading.
                        playerWebView.value = this

                        // With the base URL set to the embed host, the inline HTML runs with that
                        // host's origin, which matches the origin passed to YT.Player. The final
                        // null leaves the history URL unset.
                        loadDataWithBaseURL(
                            YOUTUBE_EMBED_REFERRER,
                            youtubeIframeApiHtml(
                                trailerId = trailer.videoId,
                                language = trailer.language,
                            ),
                            "text/html",
                            "UTF-8",
                            null,
                        )
                    }
                },
                update = { updatedWebView ->
                    playerWebView.value = updatedWebView
                },
            )
        }

        // Translucent control bar laid over the bottom of the video: play/pause, elapsed time,
        // timeline and duration from left to right.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.76f))
                .padding(horizontal = 28.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The preview handler consumes only back and right presses. Center and enter fall
            // through to the IconButton's own click handling, which calls togglePlayback.
            IconButton(
                modifier = Modifier
                    .size(52.dp)
                    .focusRequester(playPauseFocusRequester)
                    .onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type != KeyEventType.KeyDown) {
                            // Key-ups are never consumed, so only key-downs trigger close or focus
                            // moves and each press acts once.
                            return@onPreviewKeyEvent false
                        }

                        when (keyEvent.key) {
                            Key.Back -> {
                                onClose()
                                true
                            }

                            Key.DirectionRight -> {
                                runCatching {
                                    timelineFocusRequester.requestFocus()
                                }
                                true
                            }

                            else -> false
                        }
                    }
                    .tvFocusBorder(),
                enabled = playerReady.value && playerState.intValue != YOUTUBE_PLAYER_STATE_ERROR,
                onClick = {
                    togglePlayback(
                        playerReady = playerReady,
                        playerState = playerState,
                        playerWebView = playerWebView,
                    )
                },
            ) {
                // Icon and label use the same check: buffering, paused and unstarted all show
                // play, and only playing shows pause.
                Icon(
                    imageVector = if (playerState.intValue == YOUTUBE_PLAYER_STATE_PLAYING) {
                        Icons.Default.Pause
                    } else {
                        Icons.Default.PlayArrow
                    },
                    contentDescription = stringResource(
                        if (playerState.intValue == YOUTUBE_PLAYER_STATE_PLAYING) {
                            R.string.mediathek_youtube_player_pause
                        } else {
                            R.string.mediathek_youtube_player_play
                        },
                    ),
                    tint = Color.White,
                )
            }

            // Elapsed time, e.g. 65.4 seconds shows as 01:05.
            Text(
                text = formatYouTubePlayerTime(currentPositionSeconds.doubleValue),
                color = Color.White,
            )

            // The Box, not the Slider, is the focusable timeline target. It turns left and right
            // into 10-second seeks, up into a focus move back to play/pause, and center or enter
            // into play/pause.
            Box(
                modifier = Modifier
                    .width(620.dp)
                    .focusRequester(timelineFocusRequester)
                    .onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type != KeyEventType.KeyDown) {
                            return@onPreviewKeyEvent false
                        }

                        when (keyEvent.key) {
                            Key.Back -> {
                                onClose()
                                true
                            }

                            Key.DirectionLeft -> {
                                seekBy(
                                    currentPositionSeconds = currentPositionSeconds,
                                    playerReady = playerReady,
                                    durationSeconds = durationSeconds,
                                    playerState = playerState,
                                    playerWebView = playerWebView,
                                    deltaSeconds = -YOUTUBE_SEEK_STEP_SECONDS,
                                )
                                true
                            }

                            Key.DirectionRight -> {
                                seekBy(
                                    currentPositionSeconds = currentPositionSeconds,
                                    playerReady = playerReady,
                                    durationSeconds = durationSeconds,
                                    playerState = playerState,
                                    playerWebView = playerWebView,
                                    deltaSeconds = YOUTUBE_SEEK_STEP_SECONDS,
                                )
                                true
                            }

                            Key.DirectionUp -> {
                                runCatching {
                                    playPauseFocusRequester.requestFocus()
                                }
                                true
                            }

                            Key.DirectionCenter,
                            Key.NumPadEnter,
                            Key.Enter,
                            -> {
                                togglePlayback(
                                    playerReady = playerReady,
                                    playerState = playerState,
                                    playerWebView = playerWebView,
                                )
                                true
                            }

                            else -> false
                        }
                    }
                    .focusable()
                    .tvFocusBorder(shape = RoundedCornerShape(12.dp))
                    .padding(horizontal = 8.dp),
            ) {
                // Progress is position divided by duration, clamped to 0..1, e.g. 30 of 120
                // seconds gives 0.25. The zero check avoids dividing by an unknown duration.
                Slider(
                    value = if (durationSeconds.doubleValue > 0.0) {
                        (currentPositionSeconds.doubleValue / durationSeconds.doubleValue)
                            .toFloat()
                            .coerceIn(
                                0f,
                                1f,
                            )
                    } else {
                        0f
                    },
                    onValueChange = { progress ->
                        if (playerReady.value && durationSeconds.doubleValue > 0.0) {
                            seekTo(
                                playerReady = playerReady,
                                durationSeconds = durationSeconds,
                                playerState = playerState,
                                currentPositionSeconds = currentPositionSeconds,
                                playerWebView = playerWebView,
                                targetSeconds = durationSeconds.doubleValue * progress,
                            )
                        }
                    },
                    enabled = playerReady.value && durationSeconds.doubleValue > 0.0 && playerState.intValue != YOUTUBE_PLAYER_STATE_ERROR,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusProperties {
                            // With the slider unfocusable, D-pad focus lands on the surrounding
                            // Box and its key handler.
                            canFocus = false
                        },
                )
            }

            // Shows 00:00 until the page reports a positive duration.
            Text(
                text = formatYouTubePlayerTime(durationSeconds.doubleValue),
                color = Color.White,
            )
        }
    }
}

/**
 * Posts to the WebView's message queue and reads the state again inside the block, so if the
 * WebView is disposed in between, nothing is evaluated. It does nothing at all when no WebView is
 * stored, and the null callback discards the script's result.
 */
private fun runPlayerJavascript(
    playerWebView: MutableState<WebView?>,
    javascript: String,
) {
    playerWebView.value?.post {
        playerWebView.value?.evaluateJavascript(
            javascript,
            null,
        )
    }
}

/**
 * Sends pause only while the state is playing; every other state, including buffering and ended,
 * sends play. The icon changes once the next progress report arrives, not at the moment of the
 * click.
 */
private fun togglePlayback(
    playerReady: MutableState<Boolean>,
    playerState: MutableIntState,
    playerWebView: MutableState<WebView?>,
) {
    // Clicks before the player is ready or after an error send nothing.
    if (!playerReady.value || playerState.intValue == YOUTUBE_PLAYER_STATE_ERROR) {
        return
    }

    val javascript = if (playerState.intValue == YOUTUBE_PLAYER_STATE_PLAYING) {
        "window.zalleRexPauseVideo && window.zalleRexPauseVideo();"
    } else {
        "window.zalleRexPlayVideo && window.zalleRexPlayVideo();"
    }

    runPlayerJavascript(
        playerWebView = playerWebView,
        javascript = javascript,
    )
}

/**
 * The step is relative to the last known position, which seekTo has already advanced, so two quick
 * right presses from 30 seconds give 40 and then 50 before the page reports back.
 */
private fun seekBy(
    currentPositionSeconds: MutableDoubleState,
    playerReady: MutableState<Boolean>,
    durationSeconds: MutableDoubleState,
    playerState: MutableIntState,
    playerWebView: MutableState<WebView?>,
    deltaSeconds: Double,
) {
    seekTo(
        playerReady = playerReady,
        durationSeconds = durationSeconds,
        playerState = playerState,
        currentPositionSeconds = currentPositionSeconds,
        playerWebView = playerWebView,
        targetSeconds = currentPositionSeconds.doubleValue + deltaSeconds,
    )
}

/**
 * Clamps the target to the known duration, writes it to the local state ahead of time, and asks
 * the page to seek there; the next progress report then corrects the position to the player's real
 * time.
 */
private fun seekTo(
    playerReady: MutableState<Boolean>,
    durationSeconds: MutableDoubleState,
    playerState: MutableIntState,
    currentPositionSeconds: MutableDoubleState,
    playerWebView: MutableState<WebView?>,
    targetSeconds: Double,
) {
    // Nothing is written or sent while not ready, while the duration is unknown or after an error.
    if (!playerReady.value ||
        durationSeconds.doubleValue <= 0.0 ||
        playerState.intValue == YOUTUBE_PLAYER_STATE_ERROR
    ) {
        return
    }

    // With a 120-second duration, 125 becomes 120 and -5 becomes 0.
    val safeTargetSeconds = targetSeconds.coerceIn(
        0.0,
        durationSeconds.doubleValue,
    )

    // Written before the JavaScript runs, so the time label, the slider and the next seekBy see
    // the new target at once.
    currentPositionSeconds.doubleValue = safeTargetSeconds

    // Kotlin's Double.toString has no locale, so the value is always a valid JS number literal
    // such as 60.0. The window.zalleRexSeekTo && guard makes the call harmless before the
    // page has defined the function.
    val javascript = "window.zalleRexSeekTo && window.zalleRexSeekTo($safeTargetSeconds);"

    runPlayerJavascript(
        playerWebView = playerWebView,
        javascript = javascript,
    )
}

/**
 * Negative input shows as 00:00. Fractions are cut off rather than rounded, so 59.9 shows as
 * 00:59.
 */
private fun formatYouTubePlayerTime(totalSeconds: Double): String {
    val seconds = totalSeconds
        .coerceAtLeast(0.0)
        .toLong()

    // For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds.
    val hours = seconds / 3600L
    val minutes = (seconds % 3600L) / 60L
    val remainingSeconds = seconds % 60L

    // Hours appear only when nonzero and are not zero-padded, so 3725 prints as 1:02:05 and 125
    // prints as 02:05.
    return if (hours > 0L) {
        String.format(
            Locale.ROOT,
            "%d:%02d:%02d",
            hours,
            minutes,
            remainingSeconds,
        )
    } else {
        String.format(
            Locale.ROOT,
            "%02d:%02d",
            minutes,
            remainingSeconds,
        )
    }
}

/** Aktiviert die WebView-Media-Integrity-API für YouTube-Hosts per Reflection, sofern androidx.webkit und die WebView sie unterstützen. */
private fun enableYouTubeWebViewMediaIntegrityIfAvailable(settings: WebSettings) {
    // Every class, field and method is looked up by name at runtime, so a missing androidx.webkit
    // class or member throws an exception that the catch below turns into a fallback log.
    try {
        val featureClass = Class.forName("androidx.webkit.WebViewFeature")
        val statusFeature = featureClass.getField("WEBVIEW_MEDIA_INTEGRITY_API_STATUS")
            .get(null) as String
        val isFeatureSupported = featureClass.getMethod(
            "isFeatureSupported",
            String::class.java,
        ).invoke(null, statusFeature) as Boolean

        // Returns quietly when the feature is unsupported; neither the success log nor the
        // fallback log is written.
        if (!isFeatureSupported) return

        // The config is built with ENABLED as its default status, plus override rules that also
        // set ENABLED for the youtube.com and youtube-nocookie.com wildcard origins.
        val statusClass = Class.forName("androidx.webkit.WebViewMediaIntegrityApiStatusConfig")
        val enabledStatus = statusClass.getField("WEBVIEW_MEDIA_INTEGRITY_API_ENABLED")
            .getInt(null)

        val builderClass = Class.forName("androidx.webkit.WebViewMediaIntegrityApiStatusConfig\$Builder")
        val builder = builderClass.getConstructor(Int::class.javaPrimitiveType)
            .newInstance(enabledStatus)
        builderClass.getMethod("addOverrideRule", String::class.java, Int::class.javaPrimitiveType)
            .invoke(builder, "https://*.youtube.com", enabledStatus)
        builderClass.getMethod("addOverrideRule", String::class.java, Int::class.javaPrimitiveType)
            .invoke(builder, "https://*.youtube-nocookie.com", enabledStatus)
        val statusConfig = builderClass.getMethod("build").invoke(builder)

        val compatClass = Class.forName("androidx.webkit.WebSettingsCompat")
        // Takes the first public method with this name and two parameters; if there is none, first
        // throws NoSuchElementException, which the catch handles.
        compatClass.methods
            .first { method ->
                method.name == "setWebViewMediaIntegrityApiStatus" && method.parameterTypes.size == 2
            }
            .invoke(null, settings, statusConfig)

        Log.d(
            YOUTUBE_PLAYER_LOG_TAG,
            "WebView Media Integrity wurde für YouTube mit App-Identität aktiviert.",
        )
    } catch (throwable: Throwable) {
        Log.d(
            YOUTUBE_PLAYER_LOG_TAG,
            "Explizite WebView-Media-Integrity-Konfiguration nicht verfügbar; WebView-Standard wird verwendet.",
            throwable,
        )
    }
}

/**
 * Builds the player page as a raw string. Kotlin fills in the script URL, bridge name, origin,
 * sanitized video id and language before trimIndent removes the shared indentation.
 */
private fun youtubeIframeApiHtml(
    trailerId: String,
    language: String,
): String {
    // The API script calls onYouTubeIframeAPIReady, which creates the player once (the null check
    // blocks a second one). onReady requests hd1080, reports ready and progress, starts a 500 ms
    // progress timer after clearing any earlier one, and starts playback. State changes and errors
    // go to the bridge at once; a non-numeric state is sent as -1 and a non-numeric error code as
    // -1.
    return """
        <!doctype html>
        <html>
        <head>
            <meta name="viewport"
                  content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">

            <style>
                html,
                body,
                #player {
                    margin: 0;
                    padding: 0;
                    width: 100%;
                    height: 100%;
                    background: #000000;
                    overflow: hidden;
                }

                iframe {
                    width: 100% !important;
                    height: 100% !important;
                    border: 0;
                }
            </style>

            <script src="$YOUTUBE_IFRAME_API_URL"></script>
        </head>

        <body>
            <div id="player"></div>

            <script>
                var player = null;
                var progressTimer = null;

                function notifyAndroidReady() {
                    try {
                        var duration = 0;

                        if (
                            player &&
                            typeof player.getDuration === 'function'
                        ) {
                            duration =
                                Number(
                                    player.getDuration()
                                ) || 0;
                        }

                        if (window.${YOUTUBE_JAVASCRIPT_BRIDGE_NAME}) {
                            window.${YOUTUBE_JAVASCRIPT_BRIDGE_NAME}
                                .onPlayerReady(
                                    duration
                                );
                        }
                    } catch (ignored) {
                    }
                }

                function notifyAndroidProgress() {
                    try {
                        if (
                            !player ||
                            !window.${YOUTUBE_JAVASCRIPT_BRIDGE_NAME}
                        ) {
                            return;
                        }

                        var current =
                            Number(
                                player.getCurrentTime()
                            ) || 0;

                        var duration =
                            Number(
                                player.getDuration()
                            ) || 0;

                        var state =
                            Number(
                                player.getPlayerState()
                            );

                        if (isNaN(state)) {
                            state = -1;
                        }

                        window.${YOUTUBE_JAVASCRIPT_BRIDGE_NAME}
                            .onPlayerProgress(
                                current,
                                duration,
                                state
                            );
                    } catch (ignored) {
                    }
                }

                function notifyAndroidError(code) {
                    try {
                        if (window.${YOUTUBE_JAVASCRIPT_BRIDGE_NAME}) {
                            window.${YOUTUBE_JAVASCRIPT_BRIDGE_NAME}
                                .onPlayerError(
                                    Number(code) || -1
                                );
                        }
                    } catch (ignored) {
                    }
                }

                window.zalleRexPlayVideo =
                    function() {
                        try {
                            if (player) {
                                player.playVideo();
                            }
                        } catch (ignored) {
                        }
                    };

                window.zalleRexPauseVideo =
                    function() {
                        try {
                            if (player) {
                                player.pauseVideo();
                            }
                        } catch (ignored) {
                        }
                    };

                window.zalleRexSeekTo =
                    function(seconds) {
                        try {
                            if (player) {
                                player.seekTo(
                                    Number(seconds) || 0,
                                    true
                                );
                            }
                        } catch (ignored) {
                        }
                    };

                function onYouTubeIframeAPIReady() {
                    if (player !== null) {
                        return;
                    }

                    player =
                        new YT.Player(
                            'player',
                            {
                                height: '100%',
                                width: '100%',

                                host:
                                    '$YOUTUBE_NOCOOKIE_ORIGIN',

                                videoId:
                                    '${sanitizeYouTubeVideoId(trailerId)}',

                                playerVars: {
                                    origin:
                                        '$YOUTUBE_NOCOOKIE_ORIGIN',

                                    autoplay:
                                        1,

                                    controls:
                                        0,

                                    autohide:
                                        1,

                                    enablejsapi:
                                        1,

                                    loop:
                                        0,

                                    disablekb:
                                        1,

                                    fs:
                                        0,

                                    modestbranding:
                                        1,

                                    rel:
                                        0,

                                    playsinline:
                                        1,

                                    hl:
                                        '${sanitizeYouTubeLanguage(language)}',

                                    color:
                                        'white',

                                    wmode:
                                        'transparent'
                                },

                                events: {
                                    onReady:
                                        function(event) {
                                            try {
                                                event.target
                                                    .setPlaybackQuality(
                                                        'hd1080'
                                                    );
                                            } catch (ignored) {
                                            }

                                            notifyAndroidReady();
                                            notifyAndroidProgress();

                                            if (progressTimer !== null) {
                                                clearInterval(
                                                    progressTimer
                                                );
                                            }

                                            progressTimer =
                                                setInterval(
                                                    notifyAndroidProgress,
                                                    500
                                                );

                                            try {
                                                event.target
                                                    .playVideo();
                                            } catch (ignored) {
                                            }
                                        },

                                    onStateChange:
                                        function(event) {
                                            notifyAndroidProgress();
                                        },

                                    onError:
                                        function(event) {
                                            notifyAndroidError(
                                                event.data
                                            );
                                        }
                                }
                            }
                        );
                }
            </script>
        </body>
        </html>
    """.trimIndent()
}

/**
 * Keeps only letters, digits, hyphens and underscores, so the id cannot close the quoted
 * JavaScript string it is placed in; for example, abc'; x becomes abcx. isLetterOrDigit also keeps
 * non-ASCII letters.
 */
private fun sanitizeYouTubeVideoId(videoId: String): String {
    return videoId.filter { character ->
        character.isLetterOrDigit() || character == '-' || character == '_'
    }
}

/**
 * The value is lowercased first, and then everything but letters and hyphens is dropped: pt-BR
 * becomes pt-br, de_DE becomes dede, and an empty or all-symbol value falls back to en.
 */
private fun sanitizeYouTubeLanguage(language: String): String {
    return language
        .lowercase(Locale.ROOT)
        .filter { character ->
            character.isLetter() || character == '-'
        }
        .ifBlank {
            "en"
        }
}

/**
 * A URI without a host becomes an empty string, which fails every check, so
 * shouldOverrideUrlLoading cancels it.
 */
private fun isAllowedYouTubeUri(uri: Uri): Boolean {
    val host = uri.host?.lowercase(Locale.ROOT).orEmpty()

    // Each domain matches itself or a subdomain after a dot, so m.youtube.com passes while
    // notyoutube.com does not; youtu.be is accepted only as the exact host.
    return host == "youtube.com" ||
            host.endsWith(".youtube.com") ||
            host == "youtube-nocookie.com" ||
            host.endsWith(".youtube-nocookie.com") ||
            host == "youtu.be" ||
            host == "googlevideo.com" ||
            host.endsWith(".googlevideo.com") ||
            host == "ytimg.com" ||
            host.endsWith(".ytimg.com")
}
