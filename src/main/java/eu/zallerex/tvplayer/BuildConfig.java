package eu.zallerex.tvplayer;

/**
 * Автоматически генерируемый класс с параметрами текущей сборки.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "eu.zallerex.tvplayer";

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "9.0.1";

    public static final int VERSION_CODE = 9;

    /**
     * Признак сборки для Google Play.
     */
    public static final boolean PLAY_STORE_BUILD = false;
}
