package dk.oblarel.sydfyn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dk.oblarel.sydfyn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Sydfyn";
  public static final int VERSION_CODE = 810;
  public static final String VERSION_NAME = "1.7.810";
}
