package br.com.taldevex.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.taldevex.player";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sideload";
    public static final String API_BASE_URL = "https://tv.media-host.example";
    public static final long STARTUP_DELAY_MILLIS = 7000L;
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.1.0-device-pop.5";
    // Campo do tipo boolean utilizado na distribuição Play Store
    public static final boolean PLAY_DISTRIBUTION = false;
}
