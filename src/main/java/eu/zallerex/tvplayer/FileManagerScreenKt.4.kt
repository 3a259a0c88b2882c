package eu.zallerex.tvplayer

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The focus-aware row that draws one storage root, with its icon,
// name and free-space line, and the two helpers that move focus between roots.

private fun moveFocusToPreviousRoot(
    index: Int,
    onMoveUpFromFirst: () -> Boolean,
    roots: List<FileManagerStorageRoot>,
    focusRequesters: Map<String, FocusRequester>,
): Boolean {
    // The first row hands an upward move to the caller, which decides where focus goes above the
    // list.
    if (index == 0) {
        return onMoveUpFromFirst()
    }
    // A missing neighbour or requester returns false, so the event is not consumed and default
    // focus search still runs.
    val previousRoot = roots.getOrNull(index - 1) ?: return false
    val requester = focusRequesters[previousRoot.id] ?: return false
    // requestFocus throws when the requester is not attached to a composed row, for example one
    // scrolled out of a lazy list. Failure returns false, so the key is left unconsumed instead of
    // crashing.
    return runCatching { requester.requestFocus() }.isSuccess
}

private fun moveFocusToNextRoot(
    roots: List<FileManagerStorageRoot>,
    index: Int,
    focusRequesters: Map<String, FocusRequester>,
): Boolean {
    // On the last row there is no next root, so this returns false and the key is not consumed.
    val nextRoot = roots.getOrNull(index + 1) ?: return false
    val requester = focusRequesters[nextRoot.id] ?: return false
    return runCatching { requester.requestFocus() }.isSuccess
}

@Composable
private fun FileManagerStorageRow(
    root: FileManagerStorageRoot,
    vector: ImageVector,
    requester: FocusRequester,
    selected: Boolean,
    onFocused: () -> Unit,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onMoveLeft: () -> Boolean,
    onClick: () -> Unit,
) {
    // clip comes before background so the fill gets the rounded corners. The preview key handler
    // sits ahead of clickable so arrow keys are seen first.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .focusRequester(requester)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .tvFocusBorder(selected, shape = RoundedCornerShape(16.dp))
            .onFocusChanged { state -> if (state.isFocused) onFocused() }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionUp -> onMoveUp()
                    Key.DirectionDown -> onMoveDown()
                    Key.DirectionLeft -> onMoveLeft()
                    // Right opens the root like a click and always consumes the key, so focus does
                    // not also move sideways.
                    Key.DirectionRight -> {
                        onClick()
                        true
                    }
                    else -> false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = root.displayName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A zero total means the size is unknown, so the free-space line is hidden rather than
            // showing zero sizes.
            if (root.totalBytes > 0L) {
                val spaceLine = stringResource(
                    R.string.file_manager_storage_free,
                    Formatter.formatFileSize(LocalContext.current, root.availableBytes),
                    Formatter.formatFileSize(LocalContext.current, root.totalBytes),
                )
                Text(
                    text = spaceLine,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
