package ir.sellator.appnew;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ir.sellator.appnew";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.16";
    public static final int VERSION_CODE = 10016;
}
