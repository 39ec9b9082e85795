package com.lanrilor.healthy;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity started under Robolectric, and its plug-ins called as the page calls them. */
class App {
  /** The host's WebView: records every answer that the bridge sends to the page. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** The host's WebView provider, which Robolectric lacks, for the bridge's service worker client. */
  @Implements(ServiceWorkerController.class)
  public static class Workers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final Page page;
  private int callbacks = 0;

  App(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    page = Shadow.extract(activity.getBridge().getWebView());
  }

  App() { this(new Intent(Intent.ACTION_MAIN)); }

  /** Installs a service (a voice engine, a speech service) that answers the given intent action, as they declare it. */
  static void service(String action, ComponentName component) {
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.addServiceIfNotPresent(component);
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    pm.addIntentFilterForService(component, filter);
  }

  /** Sends a call as the page's legacy bridge does, waits for the plug-in thread, and returns its callback id. */
  String post(String plugin, String method, String options) {
    String id = "cb" + ++callbacks;
    MessageHandler handler = (MessageHandler) page.getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    try { done.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
    return id;
  }

  /** Runs the main thread, then returns what the page got for a callback id: {success, data} or {success, error}; null while it has none. */
  JSObject answer(String id) throws JSONException {
    shadowOf(Looper.getMainLooper()).idle();
    for (String s : page.scripts) {
      if (s.contains("\"callbackId\":\"" + id + "\"")) return new JSObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
    }
    return null;
  }

  /** Sends a call and returns its answer. */
  JSObject call(String plugin, String method, String options) throws JSONException {
    return answer(post(plugin, method, options));
  }
}
