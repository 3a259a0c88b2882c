/*
 * Writes one source channel's programmes into the staging journals of every IPTV channel it
 * matches. The channel is normalized, matched against the index, and then each matching reference
 * gets a file name derived from its trimmed id and a sibling ".journal" file in the staging
 * directory. For each reference, the migration step runs before the append.
 */
package eu.zallerex.tvplayer

import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class StageSourceChannelAction(
            private val channelPrograms: EpgChannelPrograms,
            private val matchIndex: EpgStorage.IptvChannelMatchIndex,
            private val stagingDirectory: File
        ) {
            suspend operator fun invoke() {
                // A null result means the channel has nothing to stage, so nothing is written.
                val normalizedChannel = EpgStorage.normalizeChannelPrograms(channelPrograms) ?: return
                val matchingReferences = EpgStorage.matchingIptvChannels(matchIndex, normalizedChannel)
                if (matchingReferences.isEmpty()) return
                for (reference in matchingReferences) {
                    // Checked once per reference, so cancellation stops work between channel files
                    // rather than partway through one.
                    coroutineContext.ensureActive()
                    val normalizedId = reference.channelId.trim()
                    if (normalizedId.isBlank()) continue
                    val sourceFile = File(stagingDirectory, EpgStorage.channelFileName(normalizedId))
                    val journalFile = File(stagingDirectory, sourceFile.name + ".journal")
                    // The trimmed name comes before the id, duplicates merge and blanks drop. For
                    // example, " News " with id "n1" gives {"News","n1"}, a blank name gives
                    // {"n1"}, and name "n1" with id "n1" gives {"n1"}.
                    val shardDisplayNames = linkedSetOf(reference.channelName.trim(), normalizedId)
                        .filterTo(linkedSetOf()) { it.isNotBlank() }
                    EpgStorage.migrateLegacyStagedChannelToJournalIfNeeded(
                        sourceFile,
                        journalFile,
                        normalizedId,
                        shardDisplayNames
                    )
                    EpgStorage.appendProgrammesToStagingJournal(
                        journalFile,
                        normalizedId,
                        shardDisplayNames,
                        normalizedChannel.programmes
                    )
                }
            }
        }
