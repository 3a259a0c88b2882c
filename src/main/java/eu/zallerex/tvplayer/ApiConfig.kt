package eu.zallerex.tvplayer

object ApiConfig {
    /**
     * Returns the production endpoint unless the Java system property `zallerex.account_endpoint`
     * names another one (for example the local stand-in http://127.0.0.1:8780/api).
     */
    val ACCOUNT_ENDPOINT: String
        get() = System.getProperty("zallerex.account_endpoint", PRODUCTION_ENDPOINT)

    private const val PRODUCTION_ENDPOINT = "https://accounts.example/api"
}
