/*
 * Compose screen that takes a TV app through its permission checks in a fixed order: runtime
 * permissions first, then shared storage access, then permission to install app updates. It calls
 * onPermissionsDone only once all three checks pass. A single step state decides what is drawn: a
 * checking message at first, then an explanation panel with one button whenever a check fails.
 * Three activity-result launchers return control from the system permission dialog and the
 * settings screens. Each result re-enters the chain through continueWithStoragePermissionCheck or
 * continueWithUpdatePermissionCheck, which report progress by setting the step through the
 * updateStep callback.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

/**
 * Back is swallowed for as long as this screen is shown, so the screen is left only through
 * onPermissionsDone. onError only reports a problem and does not end the flow.
 */
@Composable
fun PermissionScreen(
    onPermissionsDone: () -> Unit,
    onError: (ErrorCode) -> Unit
) {
    val context = LocalContext.current
    // Read once for the startup check; the button handler calls requiredRuntimePermissions again
    // so that it works with a fresh list.
    val runtimePermissions = PermissionManager.requiredRuntimePermissions()
    val firstFocusRequester = remember { FocusRequester() }
    // Survives recomposition only, not configuration changes, so a recreated activity starts again
    // from the runtime check.
    var step by remember { mutableStateOf(PermissionScreenStep.CHECKING_RUNTIME_PERMISSIONS) }

    // Returning from the storage settings screen does not carry a useful result code, so access is
    // checked again directly; if it is granted, the flow skips ahead to the update check.
    val storageSettingsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        if (PermissionManager.hasSharedStorageAccess(context)) {
            continueWithUpdatePermissionCheck(
                context = context,
                onPermissionsDone = onPermissionsDone,
                updateStep = { step = it }
            )
        } else {
            onError(ErrorCode.NO_PERMISSION)
            step = PermissionScreenStep.EXPLAIN_STORAGE_PERMISSION
        }
    }

    // The update settings result is not inspected; the check simply runs again, so a refusal lands
    // back on EXPLAIN_UPDATE_PERMISSION without calling onError.
    val updateSettingsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        continueWithUpdatePermissionCheck(
            context = context,
            onPermissionsDone = onPermissionsDone,
            updateStep = { step = it }
        )
    }

    // If even one entry in the result map is false, the whole request counts as denied. For
    // example, {A=true, B=false} leaves {B} and sends the user to the storage explanation.
    val runtimePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val deniedPermissions = result.filterValues { granted -> !granted }.keys
        if (deniedPermissions.isNotEmpty()) {
            onError(ErrorCode.NO_PERMISSION)
            step = PermissionScreenStep.EXPLAIN_STORAGE_PERMISSION
        } else {
            continueWithStoragePermissionCheck(
                context = context,
                onPermissionsDone = onPermissionsDone,
                updateStep = { step = it }
            )
        }
    }

    // Keyed on Unit, so this runs once per entry into composition. The error lambda passed to
    // runSafely reports the code and then still goes on to the storage check, so the flow does not
    // stall.
    LaunchedEffect(Unit) {
        SafetyManager.runSafely(
            onError = {
                onError(it)
                continueWithStoragePermissionCheck(
                    context = context,
                    onPermissionsDone = onPermissionsDone,
                    updateStep = { step = it }
                )
            }
        ) {
            // Only permissions that are not yet granted are requested; an empty list skips the
            // system dialog entirely.
            val missing = runtimePermissions.filter { permission ->
                ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                continueWithStoragePermissionCheck(
                    context = context,
                    onPermissionsDone = onPermissionsDone,
                    updateStep = { step = it }
                )
            } else {
                runtimePermissionLauncher.launch(missing.toTypedArray())
            }
        }
    }

    // Re-runs each time the step changes, so that the one button gets D-pad focus whenever an
    // explanation panel appears.
    LaunchedEffect(step) {
        if (
            step == PermissionScreenStep.EXPLAIN_STORAGE_PERMISSION ||
            step == PermissionScreenStep.EXPLAIN_UPDATE_PERMISSION
        ) {
            // The short wait lets the newly chosen panel compose and attach the FocusRequester.
            // runCatching absorbs the exception that requestFocus throws if the requester is still
            // unattached.
            delay(120L)
            runCatching { firstFocusRequester.requestFocus() }
        }
    }

    BackHandler(enabled = true) {
        // Consumiamo Back finché questa schermata è visibile.
    }

    when (step) {
        PermissionScreenStep.CHECKING_RUNTIME_PERMISSIONS -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.checking_permissions),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }

        PermissionScreenStep.EXPLAIN_STORAGE_PERMISSION,
        PermissionScreenStep.EXPLAIN_UPDATE_PERMISSION -> {
            // Both explanation steps share one layout; this flag picks the title, body, button
            // label and click action.
            val isStorageStep = step == PermissionScreenStep.EXPLAIN_STORAGE_PERMISSION
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.78f))
                    .padding(48.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.width(620.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = stringResource(
                            if (isStorageStep) R.string.storage_permission_title
                            else R.string.update_permission_title
                        ),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = stringResource(
                            if (isStorageStep) R.string.file_manager_permission_explanation
                            else R.string.update_permission_explanation
                        ),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(28.dp))
                    Button(
                        modifier = Modifier
                            .focusRequester(firstFocusRequester)
                            .tvFocusBorder(),
                        onClick = {
                            if (isStorageStep) {
                                // From Android 11 (API 30) onward, storage access is granted on a
                                // settings screen. A null intent reports NO_PERMISSION and leaves
                                // the panel in place so the user can try again.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    val intent = PermissionManager.sharedStorageSettingsIntent(context)
                                    if (intent == null) {
                                        onError(ErrorCode.NO_PERMISSION)
                                    } else {
                                        storageSettingsLauncher.launch(intent)
                                    }
                                } else {
                                    // On older versions, storage access comes down to runtime
                                    // permissions. They are re-requested, or, if all are already
                                    // granted, the chain continues without a dialog.
                                    val missing = PermissionManager.requiredRuntimePermissions().filter { permission ->
                                        ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                                    }
                                    if (missing.isEmpty()) {
                                        continueWithStoragePermissionCheck(
                                            context = context,
                                            onPermissionsDone = onPermissionsDone,
                                            updateStep = { step = it }
                                        )
                                    } else {
                                        runtimePermissionLauncher.launch(missing.toTypedArray())
                                    }
                                }
                            } else {
                                // Opens this package's own "install unknown apps" settings page,
                                // using a package: URI built from the context's package name.
                                updateSettingsLauncher.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            }
                        }
                    ) {
                        Text(
                            stringResource(
                                if (isStorageStep) R.string.file_manager_grant_access
                                else R.string.update_permission_open_settings
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Last link in the chain: either finish, or show the update explanation. Both callers have already
 * confirmed storage access before calling it.
 */
private fun continueWithUpdatePermissionCheck(
    context: Context,
    onPermissionsDone: () -> Unit,
    updateStep: (PermissionScreenStep) -> Unit
) {
    if (PermissionManager.canInstallAppUpdates(context)) {
        onPermissionsDone()
    } else {
        updateStep(PermissionScreenStep.EXPLAIN_UPDATE_PERMISSION)
    }
}

/**
 * Storage gate placed in front of the update check. Every path that completes or skips the runtime
 * permissions comes through here, so the update check is never reached while storage access is
 * missing.
 */
private fun continueWithStoragePermissionCheck(
    context: Context,
    onPermissionsDone: () -> Unit,
    updateStep: (PermissionScreenStep) -> Unit
) {
    if (PermissionManager.hasSharedStorageAccess(context)) {
        continueWithUpdatePermissionCheck(context, onPermissionsDone, updateStep)
    } else {
        updateStep(PermissionScreenStep.EXPLAIN_STORAGE_PERMISSION)
    }
}
