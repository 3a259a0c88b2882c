/*
 * Builds the settings screen as three scrollable columns driven by AppState and by state the
 * composable remembers. Clicks that do slow work (theme, EPG interval, login, disconnect, reset)
 * set an in-progress flag first, so repeat presses are ignored. They then launch helpers in the
 * screen's coroutine scope, which clear or change those flags. Each button reports focus into
 * lastSettingsFocusTarget, so focus can go back to the last control after a return, login or
 * disconnect. The login-error, disconnect, reset and reset-failed dialogs are drawn after the main
 * layout whenever their state flags are set. A Home handler on the root and on dialog buttons goes
 * home, and Left at the left edge opens the drawer.
 */
package eu.zallerex.tvplayer

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import eu.zallerex.tvplayer.ui.theme.AppThemeMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One day in milliseconds, 86,400,000. The Long literals make intervalDays * SETTINGS_DAY_MILLIS a
 * Long product, so a 7-day interval gives 604,800,000 without Int overflow.
 */
private const val SETTINGS_DAY_MILLIS = 24L * 60L * 60L * 1_000L

/**
 * Settings: system and account information on the left, app settings and EPG in the middle, the
 * account (login with a one-time code, or user settings and disconnect) and the own IPTV playlists
 * on the right. Everything that reaches beyond this screen goes through the callbacks.
 */
@Composable
fun SettingsScreen(
    focusReturnRequest: Int = 0,
    onOpenDrawer: () -> Unit = {},
    onBack: () -> Unit = {},
    onOpenScreen: (Screen) -> Unit = {},
    onCheckUpdate: () -> Unit = {},
    onEpgUpdateNow: () -> Unit = {},
    onResetApp: suspend () -> Unit = {},
    onDisconnect: () -> Unit = {},
    onBeforeLoginConnection: suspend () -> Unit = {},
    onLoginSuccess: (String, String) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val focusManager = LocalFocusManager.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Reading .value here subscribes this composable, so a login, disconnect or theme change
    // elsewhere recomposes the screen.
    val userState = AppState.userState.value
    val themeMode = AppState.themeMode.value
    // One FocusRequester for every SettingsFocusTarget entry, remembered so each keeps its
    // identity across recompositions; getValue therefore always finds a requester for any target.
    val focusRequesters = remember { SettingsFocusTarget.entries.associateWith { FocusRequester() } }
    val requester = { target: SettingsFocusTarget -> focusRequesters.getValue(target) }
    val passwordVisibilityFocusRequester = remember { FocusRequester() }
    // Starts on the dark-theme button and is overwritten by onFocus each time any tracked control
    // gains focus.
    val lastSettingsFocusTarget = remember { mutableStateOf(SettingsFocusTarget.THEME_DARK) }
    val onFocus = { target: SettingsFocusTarget -> lastSettingsFocusTarget.value = target }

    val settingsState = remember { mutableStateOf(SettingsState()) }
    val passwordVisible = remember { mutableStateOf(false) }
    val themeSaveInProgress = remember { mutableStateOf(false) }
    // Shows the default until the stored interval is read in the LaunchedEffect below.
    val epgUpdateIntervalDays = remember { mutableIntStateOf(AppSettingsStorage.DEFAULT_EPG_UPDATE_INTERVAL_DAYS) }
    val epgIntervalSaveInProgress = remember { mutableStateOf(false) }
    // Zero means no successful update is known; SettingsEpgStatus then shows the "never" texts.
    val lastSuccessfulEpgUpdateEpochMillis = remember { mutableStateOf(0L) }
    val showDisconnectDialog = remember { mutableStateOf(false) }
    val disconnectErrorMessage = remember { mutableStateOf("") }
    val disconnectInProgress = remember { mutableStateOf(false) }
    val showResetAppDialog = remember { mutableStateOf(false) }
    val resetAppFailed = remember { mutableStateOf(false) }
    val resetAppInProgress = remember { mutableStateOf(false) }
    val systemInformation = remember { mutableStateOf(SettingsSystemInformation()) }
    // A counter rather than a flag, so every resume gives a new LaunchedEffect key and a fresh
    // read.
    val resumeCount = remember { mutableIntStateOf(0) }
    // The activity result is ignored; the launcher only exists to start the default-launcher
    // request.
    val launcherRequest = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // System information is read again on every return to the app (e.g. from the system settings).
    DisposableEffect(lifecycleOwner) {
        // The observer only bumps the counter; the actual reading happens in the keyed effect
        // below, off the main thread.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCount.intValue += 1
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The object returned from this block is what Compose runs on disposal, when
        // lifecycleOwner changes or the screen leaves composition.
        SettingsScreenLifecycleDisposable(lifecycleOwner, observer)
    }
    // The first run happens at counter 0 on entry, then again after each resume.
    LaunchedEffect(resumeCount.intValue) {
        // The read runs on the IO dispatcher, and the result is assigned back on the effect's own
        // context.
        systemInformation.value = withContext(Dispatchers.IO) { readSettingsLeftColumnInformation(context) }
    }
    // Runs once per entry. The interval is read before collecting, because collecting the
    // DataStore flow keeps suspending while the screen is shown, and nothing after it would run.
    LaunchedEffect(Unit) {
        epgUpdateIntervalDays.intValue = AppSettingsStorage.readEpgUpdateIntervalDays(context)
        context.applicationContext.appDataStore.data.collect(
            SettingsScreenEpgUpdateCollector(lastSuccessfulEpgUpdateEpochMillis)
        )
    }
    // Entry, a focus return and a login/disconnect put focus on the last control, else on the first.
    LaunchedEffect(focusReturnRequest, userState.isConnected) {
        // The delay gives the new layout time to attach its focus requesters before a request is
        // made.
        delay(120)
        // The fallback runs only when the first request reports false, for example after a
        // disconnect, when the remembered DISCONNECT button is no longer in the layout.
        requestFocusSafely(requester(lastSettingsFocusTarget.value)) ||
            requestFocusSafely(requester(SettingsFocusTarget.THEME_DARK))
    }
    // Keyed on the login step: when the form advances to the code step, focus and the keyboard
    // move to the input field once.
    LaunchedEffect(settingsState.value.step) {
        if (settingsState.value.step == SettingsLoginStep.OTP) {
            settingsConnectFormFocus(requester(SettingsFocusTarget.LOGIN_INPUT), softwareKeyboardController)
        }
    }

    // System Back always goes to onBack; the dialogs handle their own dismissal.
    BackHandler { onBack() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onPreviewKeyEvent(SettingsRootHomeKeyHandler)
            .onKeyEvent { keyEvent ->
                // Left where no control lies further left opens the drawer.
                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionLeft) {
                    // moveFocus returns false when nothing focusable lies to the left, so only
                    // then is the drawer opened. The event is consumed in both cases, so the
                    // default handling does not move focus a second time.
                    if (!focusManager.moveFocus(FocusDirection.Left)) onOpenDrawer()
                    true
                } else {
                    false
                }
            }
            .padding(horizontal = 28.dp, vertical = 24.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
            // The column weights 0.8, 1 and 1.2 share the row width; the left column gets 0.8 of
            // 3.0, about 27%.
            SettingsColumn(Modifier.weight(0.8f)) {
                Text(
                    text = stringResource(R.string.settings_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineMedium
                )
                val information = systemInformation.value
                // These four labels are fixed strings rather than resources, so they do not follow
                // the app language.
                SettingsInformationLine("Version", information.version)
                SettingsInformationLine("Prozessor", information.processor)
                SettingsInformationLine("Arbeitsspeicher", information.memory)
                SettingsInformationLine("Speicher", information.storage)
                // The account block is shown only while connected; a blank device name falls back
                // to the default name resource.
                if (userState.isConnected) {
                    SettingsAccountLines(
                        SettingsAccountInformation(
                            deviceName = userState.devName.ifBlank { stringResource(R.string.settings_device_default_name) },
                            customerNumber = userState.devKdnr,
                            payUntil = userState.formattedPayUntilDate()
                        )
                    )
                }
            }

            SettingsColumn(Modifier.weight(1f)) {
                SettingsSectionTitle(stringResource(R.string.settings_app_settings))
                Text(stringResource(R.string.settings_theme_style), color = MaterialTheme.colorScheme.onBackground)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for ((mode, target) in listOf(
                        AppThemeMode.DARK to SettingsFocusTarget.THEME_DARK,
                        AppThemeMode.LIGHT to SettingsFocusTarget.THEME_LIGHT
                    )) {
                        // The description is resolved here because stringResource is composable
                        // and cannot be called inside the semantics block.
                        val description = stringResource(
                            if (mode == AppThemeMode.DARK) R.string.activate_dark_theme else R.string.activate_light_theme
                        )
                        SettingsFocusTargetButton(
                            target = target,
                            focusRequester = requester(target),
                            text = stringResource(
                                if (mode == AppThemeMode.DARK) R.string.settings_theme_dark else R.string.settings_theme_light
                            ),
                            onFocus = onFocus,
                            modifier = Modifier.semantics { contentDescription = description },
                            selected = themeMode == mode
                        ) {
                            // The flag is set before launching, so a second press before the save
                            // finishes starts nothing; saveThemeMode receives the same flag.
                            if (!themeSaveInProgress.value) {
                                themeSaveInProgress.value = true
                                scope.launch { saveThemeMode(context, mode, themeSaveInProgress) }
                            }
                        }
                    }
                }
                SettingsFocusTargetButton(
                    SettingsFocusTarget.NETWORK_SETTINGS, requester(SettingsFocusTarget.NETWORK_SETTINGS),
                    stringResource(R.string.settings_network_settings), onFocus
                ) { openNoNetworkSettings(context) }
                SettingsFocusTargetButton(
                    SettingsFocusTarget.DEVICE_SETTINGS, requester(SettingsFocusTarget.DEVICE_SETTINGS),
                    stringResource(R.string.settings_device_settings), onFocus
                ) { onOpenScreen(Screen.DEVICE_SETTINGS) }
                SettingsFocusTargetButton(
                    SettingsFocusTarget.DEFAULT_LAUNCHER, requester(SettingsFocusTarget.DEFAULT_LAUNCHER),
                    stringResource(R.string.settings_set_default_launcher), onFocus
                ) {
                    // A null intent means nothing happens, and any exception thrown by launch is
                    // dropped, so the button never crashes the screen.
                    LauncherManager.createDefaultLauncherRequestIntent(context)?.let { intent ->
                        runCatching { launcherRequest.launch(intent) }
                    }
                }
                SettingsFocusTargetButton(
                    SettingsFocusTarget.UPDATE_CHECK, requester(SettingsFocusTarget.UPDATE_CHECK),
                    stringResource(R.string.settings_check_update), onFocus
                ) { onCheckUpdate() }
                SettingsFocusTargetButton(
                    SettingsFocusTarget.RESET_APP, requester(SettingsFocusTarget.RESET_APP),
                    stringResource(R.string.settings_reset_app), onFocus
                ) { showResetAppDialog.value = true }

                SettingsSectionTitle(stringResource(R.string.settings_epg_update_title))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (days in AppSettingsStorage.SUPPORTED_EPG_UPDATE_INTERVAL_DAYS) {
                        // The target name is built from the day count, so days 3 maps to
                        // EPG_INTERVAL_3. Every supported interval needs a matching enum entry, or
                        // valueOf throws IllegalArgumentException during composition.
                        val target = SettingsFocusTarget.valueOf("EPG_INTERVAL_$days")
                        SettingsFocusTargetButton(
                            target, requester(target),
                            stringResource(R.string.settings_epg_update_interval_days, days), onFocus,
                            selected = epgUpdateIntervalDays.intValue == days
                        ) {
                            // Same guard as the theme save: one interval save at a time, with the
                            // flag handed to saveEpgInterval along with the state that shows the
                            // selection.
                            if (!epgIntervalSaveInProgress.value) {
                                epgIntervalSaveInProgress.value = true
                                scope.launch {
                                    saveEpgInterval(context, days, epgUpdateIntervalDays, epgIntervalSaveInProgress)
                                }
                            }
                        }
                    }
                }
                // Shows the EPG status, plus the last and next update times worked out from the
                // stored last success and the selected interval.
                SettingsEpgStatus(lastSuccessfulEpgUpdateEpochMillis.value, epgUpdateIntervalDays.intValue)
                SettingsFocusTargetButton(
                    SettingsFocusTarget.EPG_UPDATE_NOW, requester(SettingsFocusTarget.EPG_UPDATE_NOW),
                    stringResource(R.string.settings_epg_update_now), onFocus
                ) { onEpgUpdateNow() }
            }

            SettingsColumn(Modifier.weight(1.2f)) {
                SettingsSectionTitle(stringResource(R.string.settings_connect_title))
                // Connected users see their email, user settings and disconnect; otherwise the
                // login form takes their place.
                if (userState.isConnected) {
                    Text(userState.email, color = MaterialTheme.colorScheme.onBackground)
                    SettingsFocusTargetButton(
                        SettingsFocusTarget.USER_SETTINGS, requester(SettingsFocusTarget.USER_SETTINGS),
                        stringResource(R.string.user_settings), onFocus
                    ) { onOpenScreen(Screen.USER_SETTINGS) }
                    SettingsFocusTargetButton(
                        SettingsFocusTarget.DISCONNECT, requester(SettingsFocusTarget.DISCONNECT),
                        stringResource(R.string.disconnect_account), onFocus
                    ) {
                        disconnectErrorMessage.value = ""
                        showDisconnectDialog.value = true
                    }
                } else {
                    Text(stringResource(R.string.user_not_connected), color = MaterialTheme.colorScheme.onBackground)
                    SettingsConnectForm(
                        settingsState = settingsState,
                        passwordVisible = passwordVisible,
                        requester = requester,
                        passwordVisibilityFocusRequester = passwordVisibilityFocusRequester,
                        onFocus = onFocus,
                        onSubmit = { isEmailStep ->
                            scope.launch {
                                submitSettingsConnectForm(
                                    isEmailStep = isEmailStep,
                                    state = settingsState.value,
                                    onStateChange = { settingsState.value = it },
                                    onBeforeLoginConnection = onBeforeLoginConnection,
                                    context = context,
                                    onLoginSuccess = onLoginSuccess
                                )
                            }
                        }
                    )
                }
                // The playlist button is shown in both branches, so it is always reachable.
                SettingsFocusTargetButton(
                    SettingsFocusTarget.IPTV_PLAYLIST, requester(SettingsFocusTarget.IPTV_PLAYLIST),
                    stringResource(R.string.upload_iptv_playlist), onFocus
                ) { onOpenScreen(Screen.IPTV_ADD_PLAYLIST) }
            }
        }
    }

    // The dialogs are composed after the main layout and open in their own windows; each is
    // present only while its flag is set.
    val loginState = settingsState.value
    if (loginState.error != SettingsError.NONE) {
        // Clearing the error closes this dialog, and focus returns to the login input after a
        // short delay. The trailing Unit makes the lambda a `() -> Unit` instead of returning the
        // launched Job.
        val closeLoginError = {
            settingsState.value = settingsState.value.copy(error = SettingsError.NONE, errorInfo = "")
            scope.launch {
                delay(120)
                requestFocusSafely(requester(SettingsFocusTarget.LOGIN_INPUT))
            }
            Unit
        }
        SettingsDialog(
            onDismissRequest = closeLoginError,
            title = SettingsLoginErrorDialogTitle.content,
            text = { Text(settingsErrorText(loginState.error, loginState.errorInfo)) },
            confirmButton = { focusRequester ->
                TextButton(
                    onClick = closeLoginError,
                    modifier = Modifier.focusRequester(focusRequester)
                        .onPreviewKeyEvent(SettingsLoginErrorHomeKeyHandler).tvFocusBorder(),
                    content = SettingsLoginErrorOkLabel.content
                )
            }
        )
    }

    if (showDisconnectDialog.value) {
        SettingsDialog(
            onDismissRequest = { if (!disconnectInProgress.value) showDisconnectDialog.value = false },
            title = { Text(stringResource(R.string.disconnect_account)) },
            text = {
                Column {
                    Text(stringResource(R.string.disconnect_warning))
                    if (disconnectErrorMessage.value.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Text(disconnectErrorMessage.value, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (!disconnectInProgress.value) {
                            // The in-progress flag blocks repeat presses, and clearing the message
                            // hides any error from an earlier attempt before the new one starts.
                            disconnectInProgress.value = true
                            disconnectErrorMessage.value = ""
                            scope.launch {
                                // disconnectAction receives the message, visibility and progress
                                // states so it can report an error, close the dialog or end the
                                // busy state.
                                disconnectAction(context, onDisconnect, disconnectErrorMessage, showDisconnectDialog, disconnectInProgress)
                            }
                        }
                    },
                    modifier = Modifier.onPreviewKeyEvent(SettingsDisconnectConfirmHomeKeyHandler).tvFocusBorder()
                ) { DisconnectButtonLabel(disconnectInProgress) }
            },
            dismissButton = { focusRequester ->
                SettingsDialogCancelButton(focusRequester, disconnectInProgress) { showDisconnectDialog.value = false }
            }
        )
    }

    if (showResetAppDialog.value) {
        SettingsDialog(
            onDismissRequest = { if (!resetAppInProgress.value) showResetAppDialog.value = false },
            title = SettingsResetAppDialogTitle.content,
            text = SettingsResetAppDialogWarning.content,
            confirmButton = {
                Button(
                    onClick = {
                        if (!resetAppInProgress.value) {
                            // Set before launching so a second press during the reset is ignored;
                            // resetAppAction receives this flag with the other reset states.
                            resetAppInProgress.value = true
                            scope.launch {
                                // resetAppAction also gets the reset button's requester and the
                                // last-focus state, so it can steer focus back to that button.
                                resetAppAction(
                                    onResetApp = onResetApp,
                                    resetAppFocusRequester = requester(SettingsFocusTarget.RESET_APP),
                                    showResetAppDialog = showResetAppDialog,
                                    resetAppFailed = resetAppFailed,
                                    resetAppInProgress = resetAppInProgress,
                                    lastSettingsFocusTarget = lastSettingsFocusTarget
                                )
                            }
                        }
                    },
                    modifier = Modifier.onPreviewKeyEvent(SettingsResetAppConfirmHomeKeyHandler).tvFocusBorder()
                ) { ResetAppButtonLabel(resetAppInProgress) }
            },
            dismissButton = { focusRequester ->
                SettingsDialogCancelButton(focusRequester, resetAppInProgress) { showResetAppDialog.value = false }
            }
        )
    }

    // Shown when the reset reports failure; OK or dismissal only clears the flag.
    if (resetAppFailed.value) {
        SettingsDialog(
            onDismissRequest = { resetAppFailed.value = false },
            title = SettingsResetFailedDialogTitle.content,
            text = SettingsResetFailedDialogText.content,
            confirmButton = { focusRequester ->
                TextButton(
                    onClick = { resetAppFailed.value = false },
                    modifier = Modifier.focusRequester(focusRequester)
                        .onPreviewKeyEvent(SettingsResetFailedHomeKeyHandler).tvFocusBorder(),
                    content = SettingsResetFailedOkLabel.content
                )
            }
        )
    }
}

/**
 * Step EMAIL asks for the address, step OTP for the mailed code (hidden unless shown with the eye
 * button). The button submits only with an input and no request in flight.
 */
@Composable
private fun SettingsConnectForm(
    settingsState: MutableState<SettingsState>,
    passwordVisible: MutableState<Boolean>,
    requester: (SettingsFocusTarget) -> FocusRequester,
    passwordVisibilityFocusRequester: FocusRequester,
    onFocus: (SettingsFocusTarget) -> Unit,
    onSubmit: (Boolean) -> Unit
) {
    // A scope for the password button's focus moves, cancelled when the form leaves composition.
    val scope = rememberCoroutineScope()
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val state = settingsState.value
    // Any step other than EMAIL is treated as the code step, which sets the label, keyboard,
    // masking and icon.
    val isEmailStep = state.step == SettingsLoginStep.EMAIL
    val fieldLabel = stringResource(if (isEmailStep) R.string.email else R.string.one_time_password)
    // Reads settingsState.value at call time, not the snapshot taken during composition, so the
    // Done key and the button both see the latest loading flag.
    val submit = { if (!settingsState.value.isLoading) onSubmit(isEmailStep) }
    // Built again on each composition from the current state, so the eye button always matches the
    // current visibility and label.
    val passwordButton = SettingsConnectFormPasswordButton(
        passwordVisibilityFocusRequester = passwordVisibilityFocusRequester,
        passwordVisible = passwordVisible,
        state = state,
        loginConfirmFocusRequester = requester(SettingsFocusTarget.LOGIN_CONFIRM),
        scope = scope,
        loginInputFocusRequester = requester(SettingsFocusTarget.LOGIN_INPUT),
        softwareKeyboardController = softwareKeyboardController,
        fieldLabel = fieldLabel
    )
    // Edits copy the latest state with only inputValue changed, so the step and error fields are
    // kept; the field is disabled while a request runs.
    OutlinedTextField(
        value = state.inputValue,
        onValueChange = { settingsState.value = settingsState.value.copy(inputValue = it) },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester(SettingsFocusTarget.LOGIN_INPUT))
            .onFocusChanged { if (it.isFocused) onFocus(SettingsFocusTarget.LOGIN_INPUT) }
            .tvFocusBorder(),
        enabled = !state.isLoading,
        label = { Text(fieldLabel) },
        placeholder = if (isEmailStep) {
            { Text(stringResource(R.string.email_address)) }
        } else {
            // The code step has no placeholder, only the label.
            null
        },
        // Called directly: as a function value the class lacks the bridge that Compose calls.
        trailingIcon = if (isEmailStep) null else { { passwordButton() } },
        visualTransformation = if (isEmailStep || passwordVisible.value) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isEmailStep) KeyboardType.Email else KeyboardType.NumberPassword,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { submit() }),
        singleLine = true
    )
    // The button needs a non-blank input and no request in flight, matching the guard inside
    // submit.
    SettingsFocusTargetButton(
        target = SettingsFocusTarget.LOGIN_CONFIRM,
        focusRequester = requester(SettingsFocusTarget.LOGIN_CONFIRM),
        text = stringResource(
            when {
                // Loading is checked first, so while a request runs the label shows its progress
                // text for the current step, not the action.
                state.isLoading && isEmailStep -> R.string.connecting
                state.isLoading -> R.string.verifying_otp
                isEmailStep -> R.string.connect_account
                else -> R.string.connect
            }
        ),
        onFocus = onFocus,
        enabled = state.inputValue.isNotBlank() && !state.isLoading,
        onClick = submit
    )
}

/**
 * A button that reports its target to onFocus whenever it gains focus, which keeps
 * lastSettingsFocusTarget up to date. selected switches it from tonal to filled colors.
 */
@Composable
private fun SettingsFocusTargetButton(
    target: SettingsFocusTarget,
    focusRequester: FocusRequester,
    text: String,
    onFocus: (SettingsFocusTarget) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // The caller's modifier comes first, so semantics set by the caller sit on the same node as
    // the focus requester and the focus border.
    Button(
        onClick = onClick,
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) onFocus(target) }
            .tvFocusBorder(),
        enabled = enabled,
        colors = if (selected) ButtonDefaults.buttonColors() else ButtonDefaults.filledTonalButtonColors()
    ) { Text(text) }
}

/**
 * Each column fills its weighted slot and scrolls on its own remembered scroll state, independent
 * of the others.
 */
@Composable
private fun SettingsColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

@Composable
private fun SettingsSectionTitle(text: String) {
    // The top padding separates a section from the control above it, on top of the column's 10 dp
    // spacing.
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge
    )
}

/**
 * A small label above its value, used for system information and the customer number.
 */
@Composable
private fun SettingsInformationLine(label: String, value: String) {
    Column {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, color = MaterialTheme.colorScheme.onBackground)
    }
}

/**
 * Device name, customer number and paid-until date; the date, like in the drawer, shows its full
 * text as a toast when clicked.
 */
@Composable
private fun SettingsAccountLines(information: SettingsAccountInformation) {
    // The toast needs the context, so it is read in composition and captured by the click lambda.
    val context = LocalContext.current
    SettingsSectionTitle(information.deviceName)
    // A blank customer number hides its line instead of showing an empty value.
    if (information.customerNumber.isNotBlank()) {
        SettingsInformationLine("Kundennummer", information.customerNumber)
    }
    if (information.payUntil.isNotBlank()) {
        val payUntilText = stringResource(R.string.settings_pay_until_message, information.payUntil)
        // focusable lets the D-pad reach the plain text, and clickable shows the same text as a
        // long toast, so a clipped date can still be read in full.
        Text(
            text = payUntilText,
            modifier = Modifier
                .tvFocusBorder()
                .clickable { Toast.makeText(context, payUntilText, Toast.LENGTH_LONG).show() }
                .focusable()
                .padding(4.dp),
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}

/**
 * Status, last successful and next planned update. The next one falls due one interval after the
 * last success (AppSettingsStorage.isEpgUpdateDue).
 */
@Composable
private fun SettingsEpgStatus(lastSuccessfulEpochMillis: Long, intervalDays: Int) {
    // The when covers all four EpgDataStatus values; only UPDATING adds the current progress text
    // after the status.
    val statusText = when (AppState.epgDataStatus.value) {
        EpgDataStatus.NOT_AVAILABLE -> stringResource(R.string.settings_epg_status_ready)
        EpgDataStatus.UPDATING ->
            stringResource(R.string.settings_epg_status_updating) + " " + AppState.epgUpdateProgress.value.displayText()
        EpgDataStatus.AVAILABLE -> stringResource(R.string.settings_epg_status_available)
        EpgDataStatus.UPDATE_FAILED -> stringResource(R.string.settings_epg_status_failed)
    }
    Text(statusText, color = MaterialTheme.colorScheme.onBackground)
    // A non-positive timestamp counts as no successful update, so no date is worked out from zero.
    if (lastSuccessfulEpochMillis > 0L) {
        Text(stringResource(R.string.settings_epg_last_successful_update, formatSettingsDateTime(lastSuccessfulEpochMillis)))
        // The next update is the last success plus the interval. A last success at 1,000,000 ms
        // with a 2-day interval gives 1,000,000 + 172,800,000 = 173,800,000 ms, formatted in the
        // device time zone.
        Text(
            stringResource(
                R.string.settings_epg_next_update,
                formatSettingsDateTime(lastSuccessfulEpochMillis + intervalDays * SETTINGS_DAY_MILLIS)
            )
        )
    } else {
        Text(stringResource(R.string.settings_epg_last_successful_update_never))
        Text(stringResource(R.string.settings_epg_next_update_after_first_success))
    }
}

/**
 * An AlertDialog whose first button gets focus: the cancel button where there is one, else OK.
 */
@Composable
private fun SettingsDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable (FocusRequester) -> Unit,
    dismissButton: (@Composable (FocusRequester) -> Unit)? = null
) {
    // One requester per dialog instance, handed to the dismiss button when there is one and to the
    // confirm button as well.
    val focusRequester = remember { FocusRequester() }
    // Runs once each time the dialog enters composition. The delay gives the dialog window time to
    // attach the button before focus is requested.
    LaunchedEffect(Unit) {
        delay(120)
        requestFocusSafely(focusRequester)
    }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { confirmButton(focusRequester) },
        dismissButton = dismissButton?.let { { it(focusRequester) } },
        title = title,
        text = text
    )
}

@Composable
private fun SettingsDialogCancelButton(
    focusRequester: FocusRequester,
    inProgress: MutableState<Boolean>,
    onClick: () -> Unit
) {
    // Disabled while the paired action runs, so a disconnect or reset in progress cannot be left
    // from this button.
    TextButton(
        onClick = onClick,
        modifier = Modifier.focusRequester(focusRequester).tvFocusBorder(),
        enabled = !inProgress.value,
        content = SettingsDialogCancelLabel.content
    )
}

@Composable
private fun settingsErrorText(error: SettingsError, errorInfo: String): String {
    val text = stringResource(
        when (error) {
            SettingsError.EMAIL_REQUIRED -> R.string.error_email_required
            SettingsError.INVALID_EMAIL -> R.string.error_invalid_email
            SettingsError.OTP_REQUIRED -> R.string.error_otp_required
            SettingsError.USER_NOT_FOUND -> R.string.error_user_not_found
            SettingsError.WRONG_OTP -> R.string.error_wrong_otp
            SettingsError.EXPIRED -> R.string.error_otp_expired
            SettingsError.NETWORK_ERROR -> R.string.error_server_unavailable
            SettingsError.INVALID_RESPONSE, SettingsError.NONE -> R.string.error_invalid_response
        }
    )
    // Extra detail is appended on a new line only for INVALID_RESPONSE, and only when there is
    // some; other errors ignore errorInfo.
    return if (error == SettingsError.INVALID_RESPONSE && errorInfo.isNotBlank()) "$text\n$errorInfo" else text
}

/**
 * Formats as day.month.year with 24-hour time in the device's default time zone; a new formatter
 * is built on each call.
 */
private fun formatSettingsDateTime(epochMillis: Long): String =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
