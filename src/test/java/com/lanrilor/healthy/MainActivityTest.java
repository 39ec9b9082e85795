/*
 * Tests MainActivity as the App harness starts it: the Capacitor bridge it runs, the page its
 * local server returns, and how it hands activity results to SocialLogin. The first test also
 * prints one line on what the app shows. The second checks that only request codes inside the
 * Google range reach the plug-in, which logs them under the tag "SocialLogin".
 */
package com.lanrilor.healthy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Also the README's start command: prints what the app shows. */
  @Test
  public void startsTheBridgeWithThePageAndThePlugins() throws Exception {
    // App's setup takes the activity through create, start and resume, hence RESUMED.
    App app = new App();
    assertEquals(Lifecycle.State.RESUMED, app.activity.getLifecycle().getCurrentState());
    String url = app.page.getLastLoadedUrl();
    assertEquals("https://localhost", url);
    List<String> plugins = new ArrayList<>();
    // getPlugin returns null for a name the bridge has not registered; the name is the assertion's
    // message.
    for (String name : new String[] {"ShareIn", "Speak", "Listen", "SocialLogin"}) {
      PluginHandle plugin = app.activity.getBridge().getPlugin(name);
      assertNotNull(name, plugin);
      plugins.add(plugin.getId());
    }

    // Asks the bridge's local server directly for a GET of the start page as the main frame, with
    // no headers, without going through the WebView.
    WebResourceResponse page = app.activity.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url + "/"); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = page.getData()) { in.transferTo(body); }
    String html = body.toString("UTF-8");
    assertEquals(200, page.getStatusCode());
    // The offset 7 is the length of "<title>", so the substring is the title text alone.
    String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
    assertEquals("Healthy", title);
    System.out.println("WebView loaded " + url + ", page title \"" + title + "\", plug-ins on the bridge: " + plugins);
  }

  @Test
  public void handsGoogleSignInResultsToSocialLogin() {
    App app = new App();
    Intent result = new Intent("signed-in");
    // With MIN 0x4C00 and MAX 0x4C10, inside is 0x4C0F, the last code in range; MAX itself and MIN
    // - 1 fall just outside, so one log line is expected.
    int inside = GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX - 1;
    app.activity.onActivityResult(inside, Activity.RESULT_OK, result);
    app.activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX, Activity.RESULT_OK, result);
    app.activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN - 1, Activity.RESULT_OK, result);

    // ShadowLog keeps what was logged under each tag during the test.
    List<ShadowLog.LogItem> handed = ShadowLog.getLogsForTag("SocialLogin");
    assertEquals(1, handed.size());
    assertEquals("Google sign-in result " + inside + ": " + result, handed.get(0).msg);
  }
}
