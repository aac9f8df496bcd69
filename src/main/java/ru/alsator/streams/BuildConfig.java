package ru.alsator.streams;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.alsator.streams";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 33;
    public static final String VERSION_NAME = "1.32";
    public static final String STREAM_BASE_URL = "https://stream-host.example";
}
