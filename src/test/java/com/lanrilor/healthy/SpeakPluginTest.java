/*
 * Tests the Speak plug-in against Robolectric's text-to-speech shadow. The first speak with text
 * creates an engine, and the tests fire its onInit by hand through init, so they choose when the
 * engine is ready or has failed. A speak call answers said true once spoken, said false when
 * blank, superseded, stopped or paused, and errors NO_TTS when the engine fails or NO_VOICE when
 * no installed engine has the language. Engines are read back from the shadow, and private fields
 * through reflection.
 */
package com.lanrilor.healthy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeakPluginTest {
  /**
   * Runs before each test; fr-FR is never added, so lines in French find no voice.
   */
  @Before
  public void indianEnglish() {
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"));
  }

  /**
   * The newest TextToSpeech instance, which changes each time the plug-in moves to another engine.
   */
  private static TextToSpeech engine() {
    return ShadowTextToSpeech.getLastTextToSpeechInstance();
  }

  /** The engine reports that it has started (or failed to). */
  private static void init(int status) {
    shadowOf(engine()).getOnInitListener().onInit(status);
  }

  private static boolean said(JSObject answer) {
    return answer.getJSObject("data").getBool("said");
  }

  @Test
  public void speaksALineAndAnswersWhenItIsDone() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
    App app = new App();
    String line = app.post("Speak", "speak", "{\"text\":\"Time to stretch\",\"lang\":\"en-GB\",\"rate\":3}");
    // No answer until the engine reports that it has started.
    assertNull(app.answer(line));
    init(TextToSpeech.SUCCESS);
    assertTrue(said(app.answer(line)));
    assertEquals("Time to stretch", shadowOf(engine()).getLastSpokenText());
    assertEquals(Locale.UK, shadowOf(engine()).getCurrentLanguage());
    // The rate is clamped to 2.0, which the engine takes as 200.
    assertEquals(200, ReflectionHelpers.<Bundle>getField(engine(), "mParams").getInt("rate"));
  }

  /**
   * Blank text answers said false at once without creating an engine. Of two lines waiting for the
   * engine, only the later one is spoken and the earlier gets said false. Once init reports ERROR,
   * the waiting line and any later line fail with NO_TTS.
   */
  @Test
  public void blankLinesFailingEnginesAndLinesWaitingForTheEngine() throws Exception {
    App app = new App();
    assertFalse(said(app.call("Speak", "speak", "{\"text\":\"  \"}")));
    assertNull(engine());

    String[] lines = {app.post("Speak", "speak", "{\"text\":\"one\"}"), app.post("Speak", "speak", "{\"text\":\"two\"}")};
    assertNull(app.answer(lines[1]));
    init(TextToSpeech.SUCCESS);
    assertFalse(said(app.answer(lines[0])));
    assertTrue(said(app.answer(lines[1])));
    assertEquals(List.of("two"), shadowOf(engine()).getSpokenTextList());

    App broken = new App();
    String line = broken.post("Speak", "speak", "{\"text\":\"one\"}");
    broken.answer(line);
    init(TextToSpeech.ERROR);
    assertEquals("NO_TTS", broken.answer(line).getJSObject("error").getString("message"));
    assertEquals("NO_TTS", broken.call("Speak", "speak", "{\"text\":\"two\"}").getJSObject("error").getString("message"));
  }

  @Test
  public void aMissingVoiceMovesToAnotherEngineGooglesFirst() throws Exception {
    // Installs two extra text-to-speech engines; the Google one is tried first even though it is
    // installed second.
    App.service(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE, new ComponentName("com.acme.tts", "com.acme.tts.Engine"));
    App.service(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE, new ComponentName("com.google.android.tts", "com.google.android.tts.Engine"));
    App app = new App();
    String line = app.post("Speak", "speak", "{\"text\":\"Bonjour\",\"lang\":\"fr-FR\"}");
    // After the first engine starts without a French voice, the plug-in moves to the Google
    // engine, then to the other one, leaving the line unanswered each time.
    for (String next : new String[] {"com.google.android.tts", "com.acme.tts"}) {
      app.answer(line);
      init(TextToSpeech.SUCCESS);
      assertNull(app.answer(line));
      assertEquals(next, ReflectionHelpers.getField(engine(), "mRequestedEngine"));
    }
    // The last engine also lacks the voice, so the line fails with NO_VOICE.
    init(TextToSpeech.SUCCESS);
    assertEquals("NO_VOICE", app.answer(line).getJSObject("error").getString("message"));
    TextToSpeech last = engine();
    assertEquals("NO_VOICE", app.call("Speak", "speak", "{\"text\":\"Salut\",\"lang\":\"fr-FR\"}").getJSObject("error").getString("message"));
    // A later line in the same language fails at once and creates no new engine.
    assertSame(last, engine());
  }

  /**
   * Stop ends a line being spoken with said false, answers success itself and stops the engine;
   * pausing the activity ends a line still waiting for the engine the same way.
   */
  @Test
  public void stopAndPauseEndTheLines() throws Exception {
    App app = new App();
    String speaking = app.post("Speak", "speak", "{\"text\":\"one\"}");
    app.answer(speaking);
    init(TextToSpeech.SUCCESS);
    String stop = app.post("Speak", "stop", "{}");
    assertFalse(said(app.answer(speaking)));
    assertTrue(app.answer(stop).getBool("success"));
    assertEquals("one", shadowOf(engine()).getLastSpokenText());
    assertTrue(shadowOf(engine()).isStopped());

    App paused = new App();
    String waiting = paused.post("Speak", "speak", "{\"text\":\"two\"}");
    paused.answer(waiting);
    paused.controller.pause();
    assertFalse(said(paused.answer(waiting)));
  }
}
