/*
 * Renders the file manager's header row, with a fixed-width back button on the left and the
 * current path text filling the rest. The caller owns focus and behaviour: it supplies the
 * FocusRequester for the button, the focused flag for its highlight, and the callbacks for a click
 * and a Down key press. The path text has no key or click handling of its own.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.zallerex.tvplayer.ui.theme.AppTheme

// Top bar with a back label and a horizontally scrolling path text that can
// move focus downward.
@Composable
private fun FileManagerPathBar(
    pathText: String,
    focusRequester: FocusRequester,
    focused: Boolean,
    onBack: () -> Unit,
    onMoveDown: () -> Boolean
) {
    // The row is a fixed 66dp tall, and the button fills that height through fillMaxHeight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(66.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // The focusRequester lets the caller move focus onto this box. This composable reads no
        // focus state itself, so the highlight follows only the focused flag the caller passes in.
        Box(
            modifier = Modifier
                .widthIn(min = 150.dp, max = 190.dp)
                .fillMaxHeight()
                .focusRequester(focusRequester)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, AppTheme.colors.border, RoundedCornerShape(14.dp))
                .tvFocusBorder(focused, RoundedCornerShape(14.dp))
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown events get this far. KeyUp events and other keys return false,
                    // which leaves them to clickable and default focus handling, so a select key
                    // press still reaches onBack.
                    when (event.key) {
                        // The callback's result decides consumption. True stops the event, so
                        // default focus traversal does not also run, while false lets the system
                        // move focus down itself.
                        Key.DirectionDown -> onMoveDown()
                        else -> false
                    }
                }
                .clickable(onClick = onBack)
                .focusable()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The label is kept to one line with an ellipsis because the box is at most 190dp
            // wide, less 36dp of horizontal padding.
            Text(
                text = stringResource(R.string.file_manager_back),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.tvFocusDisabled()
            )
        }
        // weight(1f) gives the path all width left after the button and the 18dp gap. With
        // softWrap off, a long path stays on one line and scrolls horizontally, using a scroll
        // state remembered in this composable.
        Text(
            text = pathText,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
                .tvFocusDisabled()
        )
    }
}
