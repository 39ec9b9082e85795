/*
 * Starts the app's Capacitor bridge with three local plugins registered, ShareIn, Speak and
 * Listen. It then hands activity results whose request codes fall in the Google sign-in range to
 * the plugin registered as "SocialLogin". The empty method at the end is there only to satisfy the
 * social login interface this activity implements.
 */
package com.lanrilor.healthy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The app's own plug-ins are registered before super.onCreate() builds the bridge.
    registerPlugin(ShareInPlugin.class);
    registerPlugin(SpeakPlugin.class);
    registerPlugin(ListenPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The parent is called first, so other plugins still see every result. Only the Google range
    // is forwarded below: the minimum is included and the maximum is not.
    super.onActivityResult(requestCode, resultCode, data);

    // Hand Google sign-in results on to the SocialLogin plug-in.
    if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN && requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
      // If no plugin named "SocialLogin" is loaded, or it is a different class, the result is
      // logged and dropped.
      PluginHandle pluginHandle = getBridge().getPlugin("SocialLogin");
      if (pluginHandle == null) {
        Log.i("RVA Google sign-in", "SocialLogin plug-in handle is null");
        return;
      }
      Plugin plugin = pluginHandle.getInstance();
      if (!(plugin instanceof SocialLoginPlugin)) {
        Log.i("RVA Google sign-in", "SocialLogin plug-in instance is not a SocialLoginPlugin");
        return;
      }
      ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
    }
  }

  /**
   * Required by the implemented interface. It has no body.
   */
  @Override
  public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {}
}
