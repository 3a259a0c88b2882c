/*
 * Storage kinds a FileManagerStorageRoot can carry in its type.
 */
package eu.zallerex.tvplayer

enum class FileManagerStorageType {
    INTERNAL,
    USB,
    SD_CARD
}
