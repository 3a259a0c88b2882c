/*
 * Orders files by bare name, case-sensitively, ignoring their parent directories.
 */
package eu.zallerex.tvplayer

import java.io.File

internal object FileNameComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int = compareValues(first.name, second.name)
}
