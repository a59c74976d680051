package digital.cama.kiosk;

/** Valori generate din flavor. */
public final class BuildConfig {
  public static final String BASE_URL = "https://app.example";
  public static final String FLAVOR = "counter";
  public static final String ROLE   = "counter";
  public static final String APPLICATION_ID = "digital.cama.kiosk.counter";
  public static final java.lang.String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 214;
  public static final java.lang.String VERSION_NAME = "1.0.214";
}
