/*
 * IOException raised when the server's update file is a debug build.
 */
package eu.zallerex.tvplayer

import java.io.IOException

class DebugUpdateOverReleaseException : IOException(
    "Die vom Server bereitgestellte Update-Datei ist eine Debug-Version."
)
