package in.selrivo.android;

/** Build configuration constants. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "in.selrivo.android";
  public static final int VERSION_CODE = 2002018;
  public static final String VERSION_NAME = "2.2.18";
  public static final boolean CLOUD_READY = true;
}
