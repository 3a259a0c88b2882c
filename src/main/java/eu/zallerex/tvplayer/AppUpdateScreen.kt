/*
 * Runs the in-app update flow for a Compose TV screen: it checks for a newer version on start,
 * every hour and on request, then shows a dialog or a full-screen progress view based on a single
 * AppUpdateUiState. All checks pass through one channel that is drained by one coroutine, so they
 * run one after another. Confirming an update bumps a counter that starts the repository's
 * download-and-install coroutine, whose step and progress callbacks write back into the same
 * state. A resume observer watches for the return from the system installer and checks whether the
 * new version code is now installed.
 */
package eu.zallerex.tvplayer

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.CancellationException

/**
 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000, used as the pause between background
 * checks.
 */
private const val APP_UPDATE_CHECK_INTERVAL_MILLIS = 60L * 60L * 1000L

/**
 * Hosts the update UI; a rising checkRequest queues a silent check, and a rising
 * settingsCheckRequest queues a check that also reports "up to date". onBlockingChanged receives
 * the current blocksApp value, and false when the host leaves composition.
 */
@Composable
fun AppUpdateHost(
    enabled: Boolean,
    checkRequest: Int = 0,
    settingsCheckRequest: Int = 0,
    onBlockingChanged: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // Stays null when the context is not a ComponentActivity, in which case no resume events are
    // ever counted.
    val activity = context as? ComponentActivity
    val repository = remember(context) { AppUpdateRepository(context) }
    val state = remember { mutableStateOf(AppUpdateUiState()) }
    // Each ON_RESUME adds one here; the changed value restarts the installed-version check below.
    val lifecycleResumeCount = remember { mutableStateOf(0) }
    // A counter rather than a flag, so each confirm or retry gives a new key and relaunches the
    // download effect; the initial 0 starts nothing.
    val startDownloadRequest = remember { mutableStateOf(0) }
    // A rendezvous channel: trySend delivers only while the check loop is suspended waiting on it,
    // so requests that arrive while a check is running are dropped rather than queued.
    val updateCheckRequests = remember { Channel<Boolean>() }

    DisposableEffect(activity) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                lifecycleResumeCount.value += 1
            }
        }
        activity?.lifecycle?.addObserver(lifecycleObserver)
        onDispose {
            activity?.lifecycle?.removeObserver(lifecycleObserver)
            // Releases any block on dispose so the rest of the app is not left locked when this
            // host disappears.
            onBlockingChanged(false)
        }
    }

    LaunchedEffect(state.value.blocksApp) {
        onBlockingChanged(state.value.blocksApp)
    }

    LaunchedEffect(Unit) {
        // Clears a leftover update file from an earlier session once, when the host first
        // composes.
        repository.deleteDownloadedUpdateFile()
    }

    // The only receiver of check requests: it checks once right away, then handles queued requests
    // one at a time until enabled turns false and the effect is cancelled.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        checkForUpdateIfPossible(
            repository = repository,
            state = state,
            showUpToDateDialog = false
        )

        for (showUpToDateDialog in updateCheckRequests) {
            checkForUpdateIfPossible(
                repository = repository,
                state = state,
                showUpToDateDialog = showUpToDateDialog
            )
        }
    }

    LaunchedEffect(enabled, checkRequest) {
        // Values of 0 or less mean no request has been made yet, so first composition does not
        // trigger an extra check.
        if (!enabled || checkRequest <= 0) return@LaunchedEffect
        updateCheckRequests.trySend(false)
    }

    LaunchedEffect(enabled, settingsCheckRequest) {
        if (!enabled || settingsCheckRequest <= 0) return@LaunchedEffect
        updateCheckRequests.trySend(true)
    }

    // Sends a silent check every interval while enabled; the send is lost if a check is still
    // running at that moment.
    LaunchedEffect(enabled, updateCheckRequests) {
        if (!enabled) return@LaunchedEffect

        while (true) {
            delay(APP_UPDATE_CHECK_INTERVAL_MILLIS)
            updateCheckRequests.trySend(false)
        }
    }

    // Acts only after the installer was opened. On return, an installed target version resets the
    // state and deletes the file; otherwise the update dialog is shown again, so the user can
    // start the install once more.
    LaunchedEffect(lifecycleResumeCount.value) {
        val updateInfo = state.value.updateInfo ?: return@LaunchedEffect
        if (state.value.step != AppUpdateStep.INSTALLER_OPENED) return@LaunchedEffect

        if (repository.isVersionInstalled(updateInfo.versionCode)) {
            state.value = AppUpdateUiState()
            repository.deleteDownloadedUpdateFile()
        } else {
            state.value = AppUpdateUiState(
                step = AppUpdateStep.UPDATE_AVAILABLE,
                updateInfo = updateInfo
            )
        }
    }

    LaunchedEffect(startDownloadRequest.value) {
        if (startDownloadRequest.value <= 0) return@LaunchedEffect

        // Without update info there is nothing to download, so a stray counter bump does nothing.
        val updateInfo = state.value.updateInfo ?: return@LaunchedEffect

        try {
            repository.downloadAndOpenInstaller(
                updateInfo = updateInfo,
                onStepChanged = { step ->
                    state.value = state.value.copy(
                        step = step,
                        errorMessage = ""
                    )
                },
                onProgressChanged = { progress ->
                    state.value = state.value.copy(
                        progress = progress.coerceIn(0f, 1f)
                    )
                }
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect, for example when the counter changes again,
            // is not reported as a failed update.
            throw e
        } catch (e: DebugUpdateOverReleaseException) {
            // This exception is caught before the general AppUpdateException branch, so it ends in
            // its own dialog with no error text.
            state.value = state.value.copy(
                step = AppUpdateStep.DEBUG_UPDATE_BLOCKED,
                errorMessage = ""
            )
        } catch (e: AppUpdateException) {
            Log.w("AppUpdate", "Update fehlgeschlagen: ${e.message}")
            state.value = state.value.copy(
                step = AppUpdateStep.FAILED,
                errorMessage = context.getString(e.messageRes, *e.formatArgs)
            )
        } catch (e: Exception) {
            Log.w("AppUpdate", "Update fehlgeschlagen (unerwartet).", e)
            state.value = state.value.copy(
                step = AppUpdateStep.FAILED,
                errorMessage = ""
            )
        }
    }

    // The current step alone decides which UI is shown; IDLE and CHECKING draw nothing and leave
    // the underlying screen visible.
    when (state.value.step) {
        AppUpdateStep.UP_TO_DATE -> {
            AppUpdateUpToDateDialog(
                serverVersionCode = state.value.serverVersionCode,
                onConfirm = {
                    state.value = AppUpdateUiState()
                }
            )
        }

        AppUpdateStep.UPDATE_AVAILABLE -> {
            // Falls back to 0 if the update info is missing.
            MandatoryUpdateDialog(
                versionCode = state.value.updateInfo?.versionCode ?: 0,
                onConfirm = {
                    state.value = state.value.copy(
                        step = AppUpdateStep.PREPARING_DOWNLOAD,
                        progress = 0f,
                        errorMessage = ""
                    )
                    startDownloadRequest.value += 1
                }
            )
        }

        AppUpdateStep.DEBUG_UPDATE_BLOCKED -> {
            DebugUpdateBlockedDialog(
                onSkip = {
                    state.value = AppUpdateUiState()
                }
            )
        }

        AppUpdateStep.PREPARING_DOWNLOAD,
        AppUpdateStep.DOWNLOADING,
        AppUpdateStep.VERIFYING_FILE,
        AppUpdateStep.PREPARING_INSTALLATION,
        AppUpdateStep.INSTALLER_OPENED,
        AppUpdateStep.FAILED -> {
            AppUpdateProgressScreen(
                state = state.value,
                onRetry = {
                    state.value = state.value.copy(
                        step = AppUpdateStep.PREPARING_DOWNLOAD,
                        progress = 0f,
                        errorMessage = ""
                    )
                    startDownloadRequest.value += 1
                }
            )
        }

        AppUpdateStep.IDLE,
        AppUpdateStep.CHECKING -> Unit
    }
}

/**
 * Turns a repository check into UI state, but never while blocksApp is set, so a check cannot
 * replace a running download or an open dialog.
 */
private suspend fun checkForUpdateIfPossible(
    repository: AppUpdateRepository,
    state: MutableState<AppUpdateUiState>,
    showUpToDateDialog: Boolean
) {
    if (state.value.blocksApp) return

    try {
        when (val result = repository.checkForUpdate()) {
            is AppUpdateCheckResult.UpdateAvailable -> {
                val updateInfo = result.updateInfo
                // The server offers a version code that is already installed, so it counts as up
                // to date: the dialog appears only for settings checks, and silent checks reset to
                // the idle state.
                if (repository.isVersionInstalled(updateInfo.versionCode)) {
                    if (showUpToDateDialog) {
                        state.value = AppUpdateUiState(
                            step = AppUpdateStep.UP_TO_DATE,
                            serverVersionCode = updateInfo.versionCode
                        )
                    } else {
                        state.value = AppUpdateUiState()
                    }
                } else {
                    state.value = AppUpdateUiState(
                        step = AppUpdateStep.UPDATE_AVAILABLE,
                        updateInfo = updateInfo
                    )
                }
            }

            is AppUpdateCheckResult.UpToDate -> {
                // A silent check that finds nothing new leaves the state as it is.
                if (showUpToDateDialog) {
                    state.value = AppUpdateUiState(
                        step = AppUpdateStep.UP_TO_DATE,
                        serverVersionCode = result.serverVersionCode
                    )
                }
            }

            // A state other than "ok" is no update offer; nothing is shown.
            null -> Unit
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Network or parsing errors in a check are dropped and the state is kept, so a failed
        // background check shows nothing to the user.
        return
    }
}

/**
 * Confirms that no update is needed and shows the server's version code; only the button closes
 * it.
 */
@Composable
private fun AppUpdateUpToDateDialog(
    serverVersionCode: Int,
    onConfirm: () -> Unit
) {
    val confirmFocusRequester = remember { FocusRequester() }
    // An empty handler takes over Back, and the empty onDismissRequest below ignores outside taps,
    // so the dialog can be closed only with its button.
    BackHandler(enabled = true) { }
    LaunchedEffect(Unit) {
        // Waits briefly so the button can attach to its FocusRequester before focus is requested;
        // runCatching keeps a failed request from crashing.
        delay(120)
        runCatching { confirmFocusRequester.requestFocus() }
    }
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .focusRequester(confirmFocusRequester)
                    .onPreviewKeyEvent { keyEvent -> handleAppUpdateHomeKey(keyEvent) }
                    .tvFocusBorder()
            ) { Text(stringResource(R.string.app_update_up_to_date_confirm)) }
        },
        title = { Text(stringResource(R.string.app_update_up_to_date_title)) },
        text = { Text(stringResource(R.string.app_update_up_to_date_message, serverVersionCode)) }
    )
}

/**
 * Shown when the repository rejects the update with DebugUpdateOverReleaseException; skipping
 * returns to the idle state without installing.
 */
@Composable
private fun DebugUpdateBlockedDialog(onSkip: () -> Unit) {
    val skipFocusRequester = remember { FocusRequester() }
    BackHandler(enabled = true) { }
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { skipFocusRequester.requestFocus() }
    }
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Button(
                onClick = onSkip,
                modifier = Modifier
                    .focusRequester(skipFocusRequester)
                    .onPreviewKeyEvent { keyEvent -> handleAppUpdateHomeKey(keyEvent) }
                    .tvFocusBorder()
            ) { Text(stringResource(R.string.app_update_debug_skip)) }
        },
        title = { Text(stringResource(R.string.app_update_debug_blocked_title)) },
        text = { Text(stringResource(R.string.app_update_debug_blocked_message)) }
    )
}

/**
 * Its only exit is the install button, which the host turns into a download; Back and outside taps
 * do nothing.
 */
@Composable
private fun MandatoryUpdateDialog(
    versionCode: Int,
    onConfirm: () -> Unit
) {
    val installFocusRequester = remember { FocusRequester() }
    BackHandler(enabled = true) { }
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { installFocusRequester.requestFocus() }
    }
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .focusRequester(installFocusRequester)
                    .onPreviewKeyEvent { keyEvent -> handleAppUpdateHomeKey(keyEvent) }
                    .tvFocusBorder()
            ) { Text(stringResource(R.string.app_update_confirm)) }
        },
        title = { Text(stringResource(R.string.app_update_available_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(stringResource(R.string.app_update_available_message, versionCode))
            }
        }
    )
}

/**
 * Full-screen view for every step from preparing the download to failure; the retry button exists
 * only in the FAILED step.
 */
@Composable
private fun AppUpdateProgressScreen(
    state: AppUpdateUiState,
    onRetry: () -> Unit
) {
    val retryFocusRequester = remember { FocusRequester() }
    BackHandler(enabled = true) { }

    // Keyed on the step so focus moves to the retry button each time a failure is shown; the delay
    // lets the button join composition first.
    LaunchedEffect(state.step) {
        if (state.step == AppUpdateStep.FAILED) {
            delay(120)
            runCatching { retryFocusRequester.requestFocus() }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            // Keys are swallowed while the update runs; only after a failure they reach the retry button.
            .onPreviewKeyEvent { keyEvent ->
                handleAppUpdateHomeKey(keyEvent) || state.step != AppUpdateStep.FAILED
            }
            .padding(48.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = stringResource(R.string.app_update_progress_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(24.dp))

            Text(
                text = updateStepText(state.step),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(18.dp))

            GradientProgressBar(
                progress = state.progress,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = stringResource(
                    R.string.loading_percent_only,
                    (state.progress * 100f).toInt().coerceIn(0, 100)
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            if (state.step == AppUpdateStep.FAILED) {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = state.errorMessage.ifBlank {
                        stringResource(R.string.app_update_error_default)
                    },
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .focusRequester(retryFocusRequester)
                        .tvFocusBorder()
                ) { Text(stringResource(R.string.app_update_retry)) }
            }
        }
    }
}

/**
 * Reacts only to KeyDown, so one Home press calls AppState.goHome once and not again on key-up;
 * the returned true marks the event as consumed.
 */
private fun handleAppUpdateHomeKey(keyEvent: KeyEvent): Boolean {
    return if (keyEvent.type == KeyEventType.KeyDown &&
        keyEvent.key == Key.Home
    ) {
        AppState.goHome()
        true
    } else {
        false
    }
}

/**
 * Maps a step to its status line; IDLE, CHECKING, UP_TO_DATE and UPDATE_AVAILABLE fall to the else
 * branch and show the checking text.
 */
@Composable
private fun updateStepText(step: AppUpdateStep): String {
    return when (step) {
        AppUpdateStep.DEBUG_UPDATE_BLOCKED -> stringResource(R.string.app_update_debug_blocked_title)
        AppUpdateStep.PREPARING_DOWNLOAD -> stringResource(R.string.app_update_step_preparing_download)
        AppUpdateStep.DOWNLOADING -> stringResource(R.string.app_update_step_downloading)
        AppUpdateStep.VERIFYING_FILE -> stringResource(R.string.app_update_step_verifying)
        AppUpdateStep.PREPARING_INSTALLATION -> stringResource(R.string.app_update_step_preparing_installation)
        AppUpdateStep.INSTALLER_OPENED -> stringResource(R.string.app_update_step_installer_opened)
        AppUpdateStep.FAILED -> stringResource(R.string.app_update_step_failed)
        else -> stringResource(R.string.app_update_step_checking)
    }
}
