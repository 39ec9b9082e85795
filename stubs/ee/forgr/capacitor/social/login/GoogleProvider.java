// Stand-in for the sign-in plug-in's Google provider (see README): only the request-code range
// that MainActivity reads. Sign-in services are not rebuilt here.
package ee.forgr.capacitor.social.login;

public class GoogleProvider {
  /** Request codes of Google sign-in results lie in [MIN, MAX). */
  public static final Integer REQUEST_AUTHORIZE_GOOGLE_MIN = 0x4C00;
  public static final Integer REQUEST_AUTHORIZE_GOOGLE_MAX = 0x4C10;
}
