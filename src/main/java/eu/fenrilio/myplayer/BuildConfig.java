package eu.fenrilio.myplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "eu.fenrilio.myplayer";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.10.1";
  public static final String PORTAL_URL = "https://tv.portal.example";
}
