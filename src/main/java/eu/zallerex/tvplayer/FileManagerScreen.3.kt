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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Movie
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the file manager list: a type icon, the entry name and, for files, the size.
// D-pad up/down/left go to the given callbacks; right opens the entry like a click.
@Composable
private fun FileManagerEntryRow(
    entry: FileManagerEntry,
    requester: FocusRequester,
    focused: Boolean,
    onFocused: () -> Unit,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onMoveLeft: () -> Boolean,
    onClick: () -> Unit
) {
    val icon = when (entry.type) {
        FileManagerEntryType.DIRECTORY -> Icons.Default.Folder
        FileManagerEntryType.VIDEO -> Icons.Default.Movie
        FileManagerEntryType.APK -> Icons.Default.Android
        FileManagerEntryType.IMAGE -> Icons.Default.Image
        FileManagerEntryType.OTHER -> Icons.Default.InsertDriveFile
    }
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background so the fill follows the rounded shape; padding comes last so
    // the whole row, padding included, is clickable and filled.
    val rowModifier = Modifier
        .fillMaxWidth()
        .height(58.dp)
        .focusRequester(requester)
        .clip(shape)
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .tvFocusBorder(focused, shape = shape)
        .onFocusChanged { if (it.isFocused) onFocused() }
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) {
                // Key-up events pass through untouched, so each press moves or opens only once, on
                // key-down.
                false
            } else {
                // Up, down and left return the callback's result; false leaves the key to default
                // focus search, for example at the list edges.
                when (event.key) {
                    Key.DirectionUp -> onMoveUp()
                    Key.DirectionDown -> onMoveDown()
                    Key.DirectionLeft -> onMoveLeft()
                    // onClick returns Unit, so the let turns it into true and the press is
                    // consumed instead of also moving focus right.
                    Key.DirectionRight -> onClick().let { true }
                    else -> false
                }
            }
        }
        .clickable(onClick = onClick)
        .focusable()
        .padding(horizontal = 16.dp)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        // The weight gives the text the remaining width, so a long name ellipsizes instead of
        // pushing the row wider.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // One line keeps the text inside the fixed 58dp row height.
            Text(entry.displayName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = if (entry.isDirectory) FontWeight.SemiBold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The size is formatted for the device locale, e.g. 1,500,000 bytes shows as about 1.5
            // MB.
            if (!entry.isDirectory) Text(Formatter.formatFileSize(LocalContext.current, entry.sizeBytes), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
