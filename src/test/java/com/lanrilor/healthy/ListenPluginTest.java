/*
 * Tests the Listen plug-in through the App harness, with one speech recognition service installed
 * before each test. Each test builds an App, posts calls as the page would, then drives
 * Robolectric's speech recognizer shadow (results, errors) or the main looper's clock and reads
 * what the page got by callback id. A start call gets no answer, so answer returns null, until the
 * recognizer reports results, reports an error, hears nothing for a while, or the listening is
 * cancelled. The services call answers at once.
 */
package com.lanrilor.healthy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ListenPluginTest {
  /**
   * The component installed as a recognition service; its flattened form is what services lists
   * and what the default setting holds.
   */
  private static final ComponentName SERVICE = new ComponentName("com.example.speech", "com.example.speech.Hears");

  /**
   * Runs before each test, before any App is built, so the plug-in can find this service.
   */
  @Before
  public void aSpeechService() {
    App.service(RecognitionService.SERVICE_INTERFACE, SERVICE);
  }

  /**
   * Grants RECORD_AUDIO on the running app; tests that need the refusal build a plain App instead.
   */
  private static App allowed() {
    App app = new App();
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    return app;
  }

  /**
   * The recognizer created most recently, so after a second start it is the one serving the
   * current listening.
   */
  private static ShadowSpeechRecognizer recognizer() {
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  /**
   * A rejected call answers {success, error}; the error object holds code, message and, for
   * silence, data.
   */
  private static JSObject error(JSObject answer) {
    return answer.getJSObject("error");
  }

  @Test
  public void listsTheSpeechServices() throws Exception {
    App app = new App();
    // Stores the default service in the secure setting that the def field is expected to report.
    Settings.Secure.putString(app.activity.getContentResolver(), "voice_recognition_service", SERVICE.flattenToString());
    JSObject found = app.call("Listen", "services", "{}").getJSObject("data");
    assertEquals(SERVICE.flattenToString(), found.getJSONArray("services").getString(0));
    assertEquals(1, found.getJSONArray("services").length());
    assertEquals(SERVICE.flattenToString(), found.getString("def"));
    assertEquals(35, found.getInt("sdk"));
  }

  /**
   * Stop succeeds at once but leaves start unanswered, so the service can still deliver its last
   * results; a null entry among them is dropped from matches.
   */
  @Test
  public void hearsOneSentenceAndStopLetsTheServiceFinish() throws Exception {
    App app = allowed();
    String start = app.post("Listen", "start", "{\"language\":\"en-GB\",\"maxResults\":3}");
    // The options reach the recognizer as intent extras: language "en-GB" and 3 results at most.
    assertNull(app.answer(start));
    Intent asked = recognizer().getLastRecognizerIntent();
    assertEquals("en-GB", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals(3, asked.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

    assertTrue(app.call("Listen", "stop", "{}").getBool("success"));
    assertNull(app.answer(start));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("drink water", null, "walk")));
    recognizer().triggerOnResults(results);
    assertEquals("[\"drink water\",\"walk\"]", app.answer(start).getJSObject("data").getJSONArray("matches").toString());
  }

  /**
   * The permission is checked first ("perm"); with it granted, naming a service that is not
   * installed, or having none installed, gives "none".
   */
  @Test
  public void rejectsWithoutTheMicrophoneOrASpeechService() throws Exception {
    App app = new App();
    assertEquals("perm", error(app.call("Listen", "start", "{}")).getString("code"));

    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("none", error(app.call("Listen", "start", "{\"service\":\"com.example.other/.Hears\"}")).getString("code"));
    shadowOf(app.activity.getPackageManager()).removeService(SERVICE);
    assertEquals("none", error(app.call("Listen", "start", "{}")).getString("code"));
  }

  @Test
  public void silenceAndServiceErrorsEndTheListening() throws Exception {
    App app = allowed();
    String start = app.post("Listen", "start", "{}");
    // Idles the main looper so the listening is under way before the clock moves; the answer is
    // still null here.
    app.answer(start);
    // With no results in 6000 ms, start fails as "silent" and data.ms reports those 6000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
    JSObject silent = error(app.answer(start));
    assertEquals("silent", silent.getString("code"));
    assertEquals(6000, silent.getJSObject("data").getInt("ms"));

    // Error number and expected message: 7 has its own text, while an unknown number such as 42
    // gets "Speech error 42".
    String[][] errors = {{"7", "No match"}, {"42", "Speech error 42"}};
    for (String[] e : errors) {
      start = app.post("Listen", "start", "{}");
      app.answer(start);
      recognizer().triggerOnError(Integer.parseInt(e[0]));
      JSObject failed = error(app.answer(start));
      assertEquals(e[0], failed.getString("code"));
      assertEquals(e[1], failed.getString("message"));
    }
  }

  /**
   * A second start cancels the first, which gets "cancel", while the second stays waiting; the
   * cancel call and pausing the activity each end the waiting one the same way.
   */
  @Test
  public void aNewListeningCancelAndPauseCancelTheWaitingOne() throws Exception {
    App app = allowed();
    String first = app.post("Listen", "start", "{}");
    app.answer(first);
    String second = app.post("Listen", "start", "{}");
    assertEquals("cancel", error(app.answer(first)).getString("code"));
    assertNull(app.answer(second));

    app.call("Listen", "cancel", "{}");
    assertEquals("cancel", error(app.answer(second)).getString("code"));

    String third = app.post("Listen", "start", "{}");
    app.answer(third);
    app.controller.pause();
    assertEquals("cancel", error(app.answer(third)).getString("code"));
  }
}
