package br.com.garmero.app;

/**
 * Constantes geradas em tempo de build.
 */
public final class BuildConfig {
    public static final String BASE_URL = "https://app-server.example";
    public static final String VERSION_NAME = "0.2.23";
    public static final int VERSION_CODE = 27;
    public static final String APPLICATION_ID = "br.com.garmero.app";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
