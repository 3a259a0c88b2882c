/*
 * Decides at startup whether to ask the user to make this app the default launcher, then ends by
 * calling onDone, or onError when SafetyManager reports a failure. The first effect reads the
 * default-launcher status and the saved StartupLauncherPreference. It then either finishes at
 * once, opens the prompt dialog through showLauncherPrompt, or sets launcherSelectionRequest. A
 * non-null launcherSelectionRequest wakes the second effect, which starts the system intent, and
 * the activity result then calls onDone. The Home key is routed to AppState.goHome on the screen
 * and on both dialog buttons.
 */
package eu.zallerex.tvplayer

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

@Composable
fun DefaultLauncherScreen(
    onDone: () -> Unit,
    onError: (ErrorCode) -> Unit
) {
    val context = LocalContext.current
    var showLauncherPrompt by remember { mutableStateOf(false) }
    // A non-null value is a pending request to open launcher selection. The second effect consumes
    // it and resets it to null.
    var launcherSelectionRequest by remember { mutableStateOf<LauncherManager.StartupLauncherPreference?>(null) }
    // onResult ignores the result code, so any return from the launched activity finishes this
    // screen.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { onDone() }
    )

    // Keyed on Unit, so the decision runs once while the screen stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        SafetyManager.runSafely(
            onError = { code -> onError(code) }
        ) {
            val isDefaultLauncher = LauncherManager.isDefaultLauncher(context)
            when (val preference = LauncherManager.readStartupLauncherPreference(context)) {
                LauncherManager.StartupLauncherPreference.UNDECIDED -> {
                    // When this app is already the default, USE_THIS_APP is saved so later starts
                    // take the decided branch instead of this one.
                    if (isDefaultLauncher) {
                        LauncherManager.saveStartupLauncherPreference(
                            context,
                            LauncherManager.StartupLauncherPreference.USE_THIS_APP
                        )
                        onDone()
                    } else if (LauncherManager.createDefaultLauncherRequestIntent(context) == null) {
                        // With no request intent available, the screen proceeds without saving
                        // anything. The preference stays UNDECIDED and the check repeats on the
                        // next start.
                        onDone()
                    } else {
                        showLauncherPrompt = true
                    }
                }
                LauncherManager.StartupLauncherPreference.USE_THIS_APP,
                LauncherManager.StartupLauncherPreference.DO_NOT_USE_THIS_APP -> {
                    // Here the intent is built only to test for null. The second effect builds it
                    // again before launching.
                    if (LauncherManager.createLauncherMismatchRequestIntent(context, preference) == null) {
                        onDone()
                    } else {
                        launcherSelectionRequest = preference
                    }
                }
            }
        }
    }

    // Restarts whenever launcherSelectionRequest changes. The null check below makes resets to
    // null harmless.
    LaunchedEffect(launcherSelectionRequest) {
        val preference = launcherSelectionRequest ?: return@LaunchedEffect
        // The error path also clears the request, so a failure does not leave a stale pending
        // value behind.
        SafetyManager.runSafely(
            onError = { code ->
                launcherSelectionRequest = null
                onError(code)
            }
        ) {
            val intent = LauncherManager.createLauncherMismatchRequestIntent(context, preference)
            // Cleared before launching, so the effect restarted by this change sees null and
            // returns. Each request therefore launches at most one intent.
            launcherSelectionRequest = null
            if (intent == null) {
                onDone()
            } else {
                launcher.launch(intent)
            }
        }
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home) {
                        // Only key-down of Home is consumed; key-up and other keys return false
                        // and pass on to normal handling.
                        AppState.goHome()
                        true
                    } else {
                        false
                    }
                },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.checking_launcher),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    if (showLauncherPrompt) {
        // Dismissing the dialog, by back or outside tap, is treated like declining: it saves
        // DO_NOT_USE_THIS_APP and finishes. Confirming saves USE_THIS_APP and sets
        // launcherSelectionRequest instead of calling onDone. In that case onDone arrives later,
        // from the activity result or from the second effect when no intent exists.
        AlertDialog(
            onDismissRequest = {
                LauncherManager.saveStartupLauncherPreference(
                    context,
                    LauncherManager.StartupLauncherPreference.DO_NOT_USE_THIS_APP
                )
                showLauncherPrompt = false
                onDone()
            },
            title = { Text(stringResource(R.string.launcher_prompt_title)) },
            text = { Text(stringResource(R.string.launcher_prompt_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        LauncherManager.saveStartupLauncherPreference(
                            context,
                            LauncherManager.StartupLauncherPreference.USE_THIS_APP
                        )
                        showLauncherPrompt = false
                        launcherSelectionRequest =
                            LauncherManager.StartupLauncherPreference.USE_THIS_APP
                    },
                    modifier = Modifier.onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home) {
                            // The dialog's buttons sit in their own window, outside the Box's key
                            // handler, so each button repeats the Home handling.
                            AppState.goHome()
                            true
                        } else {
                            false
                        }
                    }
                ) {
                    Text(stringResource(R.string.launcher_prompt_confirm))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        LauncherManager.saveStartupLauncherPreference(
                            context,
                            LauncherManager.StartupLauncherPreference.DO_NOT_USE_THIS_APP
                        )
                        showLauncherPrompt = false
                        onDone()
                    },
                    modifier = Modifier.onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home) {
                            AppState.goHome()
                            true
                        } else {
                            false
                        }
                    }
                ) {
                    Text(stringResource(R.string.launcher_prompt_decline))
                }
            }
        )
    }
}
