/*
 * Shows the file manager's storage-permission prompt: an explanation text above one focusable
 * button that calls the given request callback. A remembered focus requester is attached to the
 * button. A launched effect that runs once asks that requester for focus after a short pause, so a
 * remote user lands on the button without pressing a key. The button's focus border follows the
 * hasFocus flag passed in by the caller, not a focus listener of its own.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * hasFocus only decides whether the focus border is drawn. Nothing in this composable updates it,
 * so the caller has to keep it in step with the button's real focus.
 */
@Composable
private fun FileManagerPermissionContent(
    hasFocus: Boolean,
    onRequestPermission: () -> Unit
) {
    // remember keeps one requester across recompositions, so the one the effect asks is the one
    // attached to the button.
    val permissionFocusRequester = remember { FocusRequester() }
    // The Unit key makes this run once when the content enters composition, and never again on
    // recomposition.
    LaunchedEffect(Unit) {
        // The short delay lets the button attach before focus is requested. runCatching absorbs
        // the exception requestFocus throws while its requester is not yet attached, so the screen
        // still shows without initial focus.
        delay(80)
        runCatching { permissionFocusRequester.requestFocus() }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.file_manager_permission_explanation),
            modifier = Modifier.tvFocusDisabled(),
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(Modifier.height(18.dp))
        // Modifier order matters here. focusRequester comes before focusable so it reaches this
        // node. clip comes before background so the fill takes the focus shape. padding comes
        // last, so the inset lies inside the coloured, clickable area.
        Text(
            text = stringResource(R.string.file_manager_grant_access),
            modifier = Modifier
                .focusRequester(permissionFocusRequester)
                .clip(TvFocusDefaults.focusShape)
                .background(MaterialTheme.colorScheme.primaryContainer)
                .tvFocusBorder(hasFocus)
                .clickable(onClick = onRequestPermission)
                .focusable()
                .padding(horizontal = 22.dp, vertical = 13.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold
        )
    }
}
