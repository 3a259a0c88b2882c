/*
 * Classifies entries for FileManagerEntry's derived flags; OTHER matches none of them.
 */
package eu.zallerex.tvplayer

enum class FileManagerEntryType {
    DIRECTORY, APK, VIDEO, IMAGE, OTHER
}
