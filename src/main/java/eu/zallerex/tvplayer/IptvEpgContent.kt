/*
 * Shows the programme guide for one channel: the programme airing now and up to five upcoming
 * ones, or a status message when none can be shown. IptvEpgContent starts an effect that reads a
 * programme window from EpgStorage and tracks a local load state. The effect reloads every minute
 * until its inputs change. A when block then chooses between a status message and the list, based
 * on the global EPG status, whether any EPG data exists, and the local load state.
 * IptvProgrammeList and IptvProgrammeCard render the window, and formatProgrammeTimeRange turns
 * epoch milliseconds into a local "HH:mm – HH:mm" label.
 */
package eu.zallerex.tvplayer

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private const val IPTV_EPG_CONTENT_LOG_TAG = "IptvEpgContent"
/**
 * One minute between reads. The wait follows both successes and failures, so the shown current
 * programme can lag a real change by up to a minute plus the read time.
 */
private const val PROGRAMME_REFRESH_INTERVAL_MILLIS = 60_000L
/**
 * Passed as upcomingProgrammeLimit, so it caps how many upcoming programmes the window can hold.
 */
private const val UPCOMING_PROGRAMME_COUNT = 5
/**
 * Clock time only, with no date. A programme crossing midnight shows as "23:30 – 00:15".
 */
private val PROGRAMME_TIME_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun IptvEpgContent(
    channelName: String,
    channelId: String,
    epgDataStatus: EpgDataStatus,
    hasAvailableEpgData: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // Remembered per channelName only. Switching channel resets to IDLE with an empty window, so
    // the old channel's programmes never show under the new name.
    var loadState by remember(channelName) { mutableStateOf(IptvEpgLoadState.IDLE) }
    var programmeWindow by remember(channelName) {
        mutableStateOf(EpgStorage.ProgrammeWindow(null, emptyList()))
    }

    // Any change to these four keys cancels the running loop, including a pending delay, and
    // starts a fresh read at once. A status change therefore does not wait out the minute.
    LaunchedEffect(channelName, channelId, epgDataStatus, hasAvailableEpgData) {
        val trimmedChannelName = channelName.trim()

        // With a blank name but EPG data present, the window stays empty and IDLE. The when block
        // then reaches the "no current programmes" message.
        if (trimmedChannelName.isEmpty() || !hasAvailableEpgData) {
            programmeWindow = EpgStorage.ProgrammeWindow(null, emptyList())
            loadState = IptvEpgLoadState.IDLE
            return@LaunchedEffect
        }

        // Reload periodically so the current programme stays up to date.
        while (true) {
            // LOADING is set on every pass. The spinner branch also requires an empty window, so
            // refreshes after the first keep the previous list on screen.
            loadState = IptvEpgLoadState.LOADING

            try {
                // A fresh timestamp on each pass lets the split between current and upcoming
                // follow the wall clock.
                programmeWindow = EpgStorage.readProgrammeWindowForChannel(
                    context = context,
                    channelName = trimmedChannelName,
                    channelId = channelId,
                    nowEpochMillis = System.currentTimeMillis(),
                    upcomingProgrammeLimit = UPCOMING_PROGRAMME_COUNT,
                )
                loadState = IptvEpgLoadState.LOADED
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (exception: Exception) {
                Log.e(
                    IPTV_EPG_CONTENT_LOG_TAG,
                    "Programmdaten für den Sender konnten nicht geladen werden.",
                    exception,
                )
                // Cleared so that stale programmes from an earlier read are not kept behind the
                // failure message.
                programmeWindow = EpgStorage.ProgrammeWindow(null, emptyList())
                loadState = IptvEpgLoadState.FAILED
            }

            // The loop continues after a failure too, so a failed read is retried a minute later.
            delay(PROGRAMME_REFRESH_INTERVAL_MILLIS)
        }
    }

    when {
        // Branch order matters. The global status is consulted only while no EPG data exists. Once
        // data exists, a background update (UPDATING with data) falls through to the local
        // branches and the list stays visible.
        epgDataStatus == EpgDataStatus.UPDATING && !hasAvailableEpgData -> {
            IptvEpgStatusMessage(
                text = stringResource(R.string.epg_initial_update_in_progress),
                showProgress = true,
                isError = false,
                modifier = modifier,
            )
        }

        epgDataStatus == EpgDataStatus.UPDATE_FAILED && !hasAvailableEpgData -> {
            IptvEpgStatusMessage(
                text = stringResource(R.string.epg_unavailable),
                showProgress = false,
                isError = true,
                modifier = modifier,
            )
        }

        // Covers any other global status while no EPG data exists.
        !hasAvailableEpgData -> {
            IptvEpgStatusMessage(
                text = stringResource(R.string.epg_not_available_yet),
                showProgress = false,
                isError = false,
                modifier = modifier,
            )
        }

        // Spinner only on the first read for this channel, when nothing has loaded yet.
        loadState == IptvEpgLoadState.LOADING && programmeWindow.isEmpty -> {
            IptvEpgStatusMessage(
                text = stringResource(R.string.epg_loading_channel_programmes),
                showProgress = true,
                isError = false,
                modifier = modifier,
            )
        }

        // Checked before the emptiness test, because a failure also clears the window and would
        // otherwise show as "no programmes".
        loadState == IptvEpgLoadState.FAILED -> {
            IptvEpgStatusMessage(
                text = stringResource(R.string.epg_channel_load_failed),
                showProgress = false,
                isError = true,
                modifier = modifier,
            )
        }

        programmeWindow.isEmpty -> {
            IptvEpgStatusMessage(
                text = stringResource(R.string.epg_no_current_programmes_for_channel),
                showProgress = false,
                isError = false,
                modifier = modifier,
            )
        }

        else -> {
            IptvProgrammeList(
                programmeWindow = programmeWindow,
                modifier = modifier,
            )
        }
    }
}

/**
 * Lays out an optional "now" section and an optional "next" section in one lazy list. When there
 * is no current programme, a short note takes the place of the first section.
 */
@Composable
private fun IptvProgrammeList(
    programmeWindow: EpgStorage.ProgrammeWindow,
    modifier: Modifier = Modifier,
) {
    val currentProgramme = programmeWindow.currentProgramme
    val upcomingProgrammes = programmeWindow.upcomingProgrammes

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (currentProgramme != null) {
            // The key combines channel id, start and stop. The "current_" prefix keeps it distinct
            // from an upcoming item built from the same programme.
            item(
                key = "current_${currentProgramme.epgChannelId}_" +
                    "${currentProgramme.startEpochMillis}_" +
                    currentProgramme.stopEpochMillis,
            ) {
                Text(
                    text = stringResource(R.string.epg_now),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )

                Spacer(modifier = Modifier.height(6.dp))

                IptvProgrammeCard(
                    programme = currentProgramme,
                    isCurrent = true,
                )
            }
        } else {
            // Reached when the window is not empty but has only upcoming programmes, so the note
            // appears above the "next" section.
            item(key = "no_current_programme") {
                Text(
                    text = stringResource(R.string.epg_no_current_programme),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        if (upcomingProgrammes.isNotEmpty()) {
            item(key = "upcoming_title") {
                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = stringResource(R.string.epg_next),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // Lazy list keys must be unique. These rely on channel id, start and stop being
            // distinct among the upcoming programmes.
            items(
                items = upcomingProgrammes,
                key = { programme ->
                    "${programme.epgChannelId}_${programme.startEpochMillis}_" +
                        programme.stopEpochMillis
                },
            ) { programme ->
                IptvProgrammeCard(
                    programme = programme,
                    isCurrent = false,
                )
            }
        }
    }
}

/**
 * Renders one programme as a rounded card with a time range, a title of up to two lines, and an
 * optional description. The current programme gets the primary container colours, a dimmed
 * description and one extra description line.
 */
@Composable
private fun IptvProgrammeCard(
    programme: EpgProgramme,
    isCurrent: Boolean,
) {
    // Read here because stringResource is composable and cannot be called inside the ifBlank
    // lambda below.
    val programmeWithoutTitleText = stringResource(R.string.epg_programme_without_title)

    val cardColor = if (isCurrent) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }

    val contentColor = if (isCurrent) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = cardColor,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = 14.dp,
                vertical = 10.dp,
            ),
        ) {
            Text(
                text = formatProgrammeTimeRange(
                    startTimeEpochMillis = programme.startEpochMillis,
                    endTimeEpochMillis = programme.stopEpochMillis,
                ),
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = programme.title.ifBlank {
                    programmeWithoutTitleText
                },
                color = contentColor,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall,
            )

            // Trimmed so that a whitespace-only description drops the divider and the text block
            // entirely.
            val description = programme.description.trim()

            if (description.isNotEmpty()) {
                Spacer(modifier = Modifier.height(5.dp))

                HorizontalDivider(
                    color = contentColor.copy(alpha = 0.18f),
                )

                Spacer(modifier = Modifier.height(5.dp))

                Text(
                    text = description,
                    color = if (isCurrent) {
                        // Only the current card dims its description, to 86% opacity, which sets
                        // it apart from the title on the stronger container colour.
                        contentColor.copy(alpha = 0.86f)
                    } else {
                        contentColor
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (isCurrent) 3 else 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Centres a message in the available space, with an optional spinner above it. Error messages use
 * the theme's error colour.
 */
@Composable
private fun IptvEpgStatusMessage(
    text: String,
    showProgress: Boolean,
    isError: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 3.dp,
            )

            Spacer(modifier = Modifier.height(14.dp))
        }

        Text(
            text = text,
            color = if (isError) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Formats both ends in the device's zone and joins them with a spaced en dash. With the zone at
 * UTC, 0 and 3_600_000 give "00:00 – 01:00". The order of start and end is not checked.
 */
internal fun formatProgrammeTimeRange(
    startTimeEpochMillis: Long,
    endTimeEpochMillis: Long,
): String {
    val startTime = formatProgrammeTime(startTimeEpochMillis)
    val endTime = formatProgrammeTime(endTimeEpochMillis)

    return "$startTime \u2013 $endTime"
}

private fun formatProgrammeTime(
    timeEpochMillis: Long,
): String {
    // The system default zone is read on every call, so a zone change shows up the next time a
    // card is composed.
    return Instant.ofEpochMilli(timeEpochMillis)
        .atZone(ZoneId.systemDefault())
        .format(PROGRAMME_TIME_FORMATTER)
}
