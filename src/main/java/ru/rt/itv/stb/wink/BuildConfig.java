package ru.rt.itv.stb.wink;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.rt.itv.stb.wink";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 108300000;
    public static final String VERSION_NAME = "1.83.0-g4505a98d8";
}
