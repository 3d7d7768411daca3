package global.flix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "global.flix.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "global";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.7";
  public static final String HOST = "www.streamhost.example";
  public static final String START_URL = "https://www.streamhost.example/";
  public static final String UPDATE_URL = "https://downloads.streamhost.example/download/version.json";
  public static final boolean AUTO_UPDATE = false;
  public static final String STORE = "";
}
