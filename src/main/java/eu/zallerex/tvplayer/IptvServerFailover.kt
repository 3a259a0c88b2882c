package eu.zallerex.tvplayer

/**
 * Merkt den zuletzt funktionierenden IPTV-Server und liefert die
 * Reihenfolge, in der Stream-Server versucht werden.
 */
object IptvServerFailover {

    /**
     * Volatile, so a write from one thread is seen by reads on others.
     */
    @Volatile
    private var lastWorkingServerUrl: String = ""

    fun markWorking(serverUrl: String) {
        val trimmedUrl = serverUrl.trim()
        if (trimmedUrl.isNotEmpty()) {
            lastWorkingServerUrl = trimmedUrl
        }
    }

    /**
     * Erster Durchlauf: zuletzt funktionierender Server zuerst, dann die
     * uebrigen Kandidaten in bisheriger Reihenfolge.
     */
    fun firstRoundOrder(candidates: List<IptvStreamCandidate>): List<Int> {
        val indices = candidates.indices.toList()
        val previousIndex = candidates.indexOfFirst {
            it.serverUrl.isNotEmpty() && it.serverUrl == lastWorkingServerUrl
        }
        // Index 0 is already first, and -1 means no match. Both keep the original order. Example:
        // last working server at index 2 of 3 gives [2, 0, 1].
        if (previousIndex > 0) {
            return listOf(previousIndex) + indices.filter { it != previousIndex }
        }
        return indices
    }

    /** Zweiter Durchlauf: alle Kandidaten in bisheriger Reihenfolge. */
    fun fullRoundOrder(candidates: List<IptvStreamCandidate>): List<Int> = candidates.indices.toList()

    /** Maskiert Token-Parameter in URLs fuer Logs. */
    fun logUrl(url: String): String = TOKEN_QUERY_REGEX.replace(url, "$1***")

    /**
     * The match is case-insensitive and the value ends at &, # or whitespace, e.g.
     * "?token=abc&x=1" becomes "?token=***&x=1".
     */
    private val TOKEN_QUERY_REGEX = Regex("""(?i)(token=)[^&#\s]*""")
}
