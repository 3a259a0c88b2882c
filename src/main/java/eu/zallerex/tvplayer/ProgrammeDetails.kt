/*
 * Shows one guide programme in a rounded, scrollable panel. It starts with the guide's own title
 * and description, then swaps in resolved metadata text and an artwork row once the repository
 * answers. A close icon is the focus anchor for the remote. It turns Up/Down into scroll steps on
 * the shared scrollState and Right into onMoveRight. Any other key goes on to normal handling.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * A programme's details: the text in the app's language (TVmaze text, translated where its language
 * differs, else the guide's own), the artwork, and a close icon. Up and down on the close icon scroll
 * the text; right calls [onMoveRight].
 */
@Composable
internal fun ProgrammeDetails(
    programme: EpgProgramme,
    channelId: String,
    repository: ProgrammeMetadataRepository,
    subtitle: String,
    closeFocusRequester: FocusRequester,
    scrollState: ScrollState,
    onClose: () -> Unit,
    onMoveRight: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key handler below is not composable, so scroll steps are started in this
    // composition-bound scope, which is cancelled when the panel leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The language code of the device locale, with "de" as the fallback when it is blank; it is
    // used for both the lookup and the text choice.
    val targetLanguage = Locale.getDefault().language.ifBlank { "de" }
    // Keyed on programme and channelId, so moving to another programme drops the old metadata at
    // once, and the guide text shows until the new lookup finishes.
    var metadata by remember(programme, channelId) { mutableStateOf<ProgrammeMetadata?>(null) }
    // Restarts on the same keys as the remembered state; a lookup still running for the previous
    // programme is cancelled first.
    LaunchedEffect(programme, channelId) {
        metadata = try {
            repository.resolve(programme, channelId, targetLanguage)
        } catch (cancellation: CancellationException) {
            // Cancellation must propagate so the cancelled effect ends instead of being treated as
            // a failed lookup.
            throw cancellation
        } catch (_: Exception) {
            // Any other failure leaves metadata null, so the panel keeps the guide's own title and
            // description and shows no artwork.
            null
        }
    }
    // Both may be absent: text is null without metadata, and artwork becomes an empty list, which
    // hides the artwork row below.
    val text = metadata?.textForLanguage(targetLanguage)
    val artwork = metadata?.artwork.orEmpty()

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
    ) {
        // This Column is what scrollState moves. The close icon's Up/Down handlers scroll this
        // same content, so focus can stay on the icon while the text scrolls.
        Column(
            modifier = Modifier
                .padding(20.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    // A resolved title that is missing or blank falls back to the guide title, so
                    // the header is never replaced by an empty string.
                    Text(
                        text = text?.title?.ifBlank { null } ?: programme.title,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    // Blank parts are dropped before joining, so a blank subtitle leaves only the
                    // time range, with no separator dot in front of it.
                    Text(
                        text = listOf(subtitle, formatProgrammeTimeRange(programme.startEpochMillis, programme.stopEpochMillis))
                            .filter { it.isNotBlank() }
                            .joinToString(" \u00b7 "),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .focusRequester(closeFocusRequester)
                        .tvFocusBorder()
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Preview handling runs before the button's own key handling, so
                            // consuming Up and Down here keeps focus on the icon instead of
                            // letting it move away.
                            when (event.key) {
                                Key.DirectionUp -> {
                                    // The scroll helpers suspend, so they are launched and the
                                    // handler returns true at once without waiting for the scroll
                                    // to end.
                                    coroutineScope.launch { scrollState.scrollProgrammeInfoUp() }
                                    true
                                }
                                Key.DirectionDown -> {
                                    coroutineScope.launch { scrollState.scrollProgrammeInfoDown() }
                                    true
                                }
                                Key.DirectionRight -> {
                                    // Right is consumed after the callback, so default focus
                                    // search does not also move focus to the right.
                                    onMoveRight()
                                    true
                                }
                                else -> false
                            }
                        },
                ) {
                    // No content description is set on the icon.
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                }
            }
            // The row is skipped entirely when there is no artwork, including while metadata is
            // still loading or after a failed lookup.
            if (artwork.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Items get their key from the artwork list through the url selector passed
                    // here, and their content type from the default key, both built from the same
                    // artwork list.
                    items(
                        count = artwork.size,
                        key = ProgrammeInfoItemKey({ it.url }, artwork),
                        contentType = ProgrammeInfoItemContentType(ProgrammeInfoItemsDefaultKey, artwork),
                    ) { index ->
                        ProgrammeInfoItemContent(artwork)(this, index)
                    }
                }
            }
            // Like the title, a missing or blank resolved description falls back to the guide's
            // own description.
            Text(
                text = text?.description?.ifBlank { null } ?: programme.description,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
