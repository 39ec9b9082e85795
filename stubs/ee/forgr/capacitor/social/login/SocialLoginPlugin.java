// Stand-in for the SocialLogin plug-in (see README): it signs nobody in and only logs the Google
// sign-in results that MainActivity hands on. Sign-in services are not rebuilt here.
package ee.forgr.capacitor.social.login;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {
  public void handleGoogleLoginIntent(int requestCode, Intent intent) {
    Log.i("SocialLogin", "Google sign-in result " + requestCode + ": " + intent);
  }
}
