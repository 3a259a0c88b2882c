package eu.zallerex.tvplayer

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

@Throws(Exception::class)
internal suspend fun replaceSourceDataCopy(
    temporarySourceFile: File,
    stagedFiles: List<File>,
    onProgress: (Int) -> Unit,
) {
    DataOutputStream(BufferedOutputStream(temporarySourceFile.outputStream())).use { output ->
        // Header: magic value, format version and channel count.
        output.writeInt(1162889009)
        output.writeInt(2)
        output.writeInt(stagedFiles.size)
        stagedFiles.forEachIndexed { index, stagedFile ->
            coroutineContext.ensureActive()
            EpgStorage.validateDataFile(stagedFile)
            DataInputStream(stagedFile.inputStream().buffered()).use { input ->
                EpgStorage.validateHeader(input)
                // Each staged file must hold exactly one channel, so the header count matches the
                // number of files.
                if (input.readInt() != 1) {
                    throw IOException("Eine temporäre EPG-Senderdatei enthält nicht genau einen Sender.")
                }
                // Appends everything after the header and count, so channel bodies are
                // concatenated.
                input.copyTo(output)
            }
            // Progress covers 0 to 55; for example, file 2 of 4 gives 55 * 2 / 4 = 27.
            onProgress((55 * (index + 1) / maxOf(stagedFiles.size, 1)).coerceIn(0, 55))
            EpgProcessingDispatcher.cooperate()
        }
        output.flush()
    }
    // Checks the complete file only after the stream is closed.
    EpgStorage.validateDataFile(temporarySourceFile)
}
