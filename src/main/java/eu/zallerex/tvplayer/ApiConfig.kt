package eu.zallerex.tvplayer

object ApiConfig {
    /**
     * Always returns the production endpoint; nothing here selects another one.
     */
    val ACCOUNT_ENDPOINT: String
        get() = PRODUCTION_ENDPOINT

    private const val PRODUCTION_ENDPOINT = "https://accounts.example/api"
}
