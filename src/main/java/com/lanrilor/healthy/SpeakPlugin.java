/*
 * Speaks text through Android's TextToSpeech and answers each speak call once, with {said:
 * true|false}, or rejects it with "NO_TTS" or "NO_VOICE". All work runs on the main looper. state
 * moves from NEW to STARTING, then to READY or FAILED. Calls that arrive while STARTING wait in
 * waiting. Spoken calls sit in saying, keyed by utterance token, until progress callbacks reach
 * finish(). When setLanguage refuses a language, the engine is shut down and restarted with an
 * untried one, and tried and noVoice keep this from looping.
 */
package com.lanrilor.healthy;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Speak.
 *
 * Reads one line aloud and answers when the voice has finished.
 *
 * If the current voice engine cannot speak the language, another installed
 * engine is tried, Google's first. A new line ends the one still speaking.
 * Lines asked for before the engine is ready wait for it.
 *
 * Every speech answers exactly once.
 */
@CapacitorPlugin(name = "Speak")
public class SpeakPlugin extends Plugin {

  /**
   * Engine package preferred by otherEngine() when it has not been tried yet.
   */
  private static final String GOOGLE = "com.google.android.tts";

  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Null until start() and again after close().
   */
  private TextToSpeech tts;
  private final List<PluginCall> waiting = new ArrayList<>();
  /**
   * Utterance token to the call waiting for that utterance. Removing a call from here is what
   * guarantees a single answer.
   */
  private final Map<String, PluginCall> saying = new HashMap<>();
  /**
   * Engine names already used, so otherEngine() never offers one twice.
   */
  private final Set<String> tried = new HashSet<>();
  /**
   * Language tags for which no engine was left to try. These are rejected with "NO_VOICE" without
   * touching the engine.
   */
  private final Set<String> noVoice = new HashSet<>();
  /**
   * Null means the system default engine. handleOnDestroy does not reset it, so a later start
   * reuses the last engine chosen.
   */
  private String engine = null;
  private int seq = 0;

  // ── said ─────────────────────────────────────────────────────

  @PluginMethod
  public void speak(final PluginCall call) {
    // Empty or blank text resolves {said: false} at once and never starts an engine.
    String text = call.getString("text", "");
    if (text == null || text.trim().isEmpty()) {
      call.resolve(said(false));
      return;
    }
    main.post(() -> {
      // FAILED is final until handleOnDestroy resets state. STARTING only queues the call, because
      // start() is already running.
      if (state == FAILED) { call.reject("NO_TTS"); return; }
      if (state == READY) say(call);
      else { waiting.add(call); if (state == NEW) start(); }
    });
  }

  // ── stop ─────────────────────────────────────────────────────

  @PluginMethod
  public void stop(PluginCall call) {
    // Silences speech and resolves every spoken and queued call with said false, but leaves the
    // engine and its state as they are.
    main.post(() -> { hush(); call.resolve(); });
  }

  private static final int NEW = 0;
  private static final int STARTING = 1;
  private static final int READY = 2;
  private static final int FAILED = 3;

  private int state = NEW;

  private void start() {
    state = STARTING;
    try {
      // The init result may arrive on another thread, so it is posted to the main looper before
      // started() reads any state.
      TextToSpeech.OnInitListener ready = s -> main.post(() -> started(s));
      tts = engine == null
        ? new TextToSpeech(getContext().getApplicationContext(), ready)
        : new TextToSpeech(getContext().getApplicationContext(), ready, engine);
    } catch (Exception e) {
      tts = null;
      // A constructor failure goes through started() as ERROR, the same path as a failed init,
      // after this method returns.
      main.post(() -> started(TextToSpeech.ERROR));
    }
  }

  private void started(int status) {
    // Ignores late init results, for example one that arrives after handleOnDestroy has set state
    // back to NEW.
    if (state != STARTING) return;
    List<PluginCall> ready = new ArrayList<>(waiting);
    waiting.clear();

    if (status == TextToSpeech.SUCCESS && tts != null) {
      state = READY;
      try {
        String e = engine;
        // Records which engine actually started, so a later fallback skips it.
        if (e == null) e = tts.getDefaultEngine();
        if (e != null) tried.add(e);
      } catch (Exception ignored) { }
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) { }
        @Override public void onDone(String id) { main.post(() -> finish(id, true)); }
        @Override public void onError(String id) { main.post(() -> finish(id, false)); }
        @Override public void onStop(String id, boolean interrupted) { main.post(() -> finish(id, false)); }
      });
      // Only the last queued call is spoken, and the earlier ones resolve with said false. With A,
      // B and C queued, A and B get said false and C is spoken.
      for (int i = 0; i < ready.size(); i++) {
        if (i == ready.size() - 1) say(ready.get(i));
        else ready.get(i).resolve(said(false));
      }
      return;
    }

    close();
    // If a named engine failed, the plugin falls back to the default engine and keeps the queued
    // calls. If the default engine failed, state becomes FAILED and every queued call is rejected.
    if (engine != null) { engine = null; waiting.addAll(ready); start(); return; }
    state = FAILED;
    for (PluginCall w : ready) w.reject("NO_TTS");
  }

  private void say(final PluginCall call) {
    String localeTag = call.getString("lang", "en-IN");
    if (localeTag == null || localeTag.isEmpty()) localeTag = "en-IN";

    if (noVoice.contains(localeTag)) { call.reject("NO_VOICE"); return; }

    // Starts as "not supported", so an exception from setLanguage is treated like an unsupported
    // language.
    int accepted = TextToSpeech.LANG_NOT_SUPPORTED;
    try {
      accepted = tts.setLanguage(Locale.forLanguageTag(localeTag));
    } catch (Exception ignored) { }

    // The language is missing, so anything still speaking is resolved with said false and the
    // engine is shut down. This call is then queued for the other engine, where started() will run
    // say() again and retry setLanguage.
    if (accepted == TextToSpeech.LANG_MISSING_DATA || accepted == TextToSpeech.LANG_NOT_SUPPORTED) {
      String other = otherEngine();
      if (other == null) { noVoice.add(localeTag); call.reject("NO_VOICE"); return; }
      endAll();
      close();
      engine = other;
      tried.add(other);
      waiting.add(call);
      start();
      return;
    }

    endAll();

    try {
      Float rate = call.getFloat("rate", 1.0f);
      // The rate is clamped to 0.5–2.0. For example, 3.0 becomes 2.0 and 0.2 becomes 0.5.
      tts.setSpeechRate(rate == null ? 1.0f : Math.max(0.5f, Math.min(2.0f, rate)));

      String token = "rva-" + (++seq);
      saying.put(token, call);
      // QUEUE_FLUSH cuts off any earlier utterance. endAll() above has already answered those
      // calls, so their onStop callbacks find nothing in saying.
      int queued = tts.speak(call.getString("text", ""), TextToSpeech.QUEUE_FLUSH, new Bundle(), token);
      if (queued != TextToSpeech.SUCCESS) { saying.remove(token); call.reject("NO_TTS"); }
    } catch (Exception e) {
      call.reject("NO_TTS");
    }
  }

  /**
   * Returns the Google engine if it is installed and untried, otherwise the first untried engine.
   * It returns null when none is left or the engine list cannot be read.
   */
  private String otherEngine() {
    try {
      String other = null;
      for (TextToSpeech.EngineInfo e : tts.getEngines()) {
        if (e == null || e.name == null || tried.contains(e.name)) continue;
        if (GOOGLE.equals(e.name)) return e.name;
        if (other == null) other = e.name;
      }
      return other;
    } catch (Exception e) {
      return null;
    }
  }

  private void close() {
    try { if (tts != null) tts.shutdown(); } catch (Exception ignored) { }
    tts = null;
  }

  private void finish(String token, boolean ok) {
    PluginCall call = saying.remove(token);
    if (call != null) call.resolve(said(ok));
  }

  /**
   * Copies the calls before clearing, so each one is resolved once, with said false.
   */
  private void endAll() {
    List<PluginCall> finished = new ArrayList<>(saying.values());
    saying.clear();
    for (PluginCall c : finished) c.resolve(said(false));
  }

  private void hush() {
    try { if (tts != null) tts.stop(); } catch (Exception ignored) { }
    endAll();
    List<PluginCall> cancelled = new ArrayList<>(waiting);
    waiting.clear();
    for (PluginCall c : cancelled) c.resolve(said(false));
  }

  private static JSObject said(boolean ok) {
    JSObject o = new JSObject();
    o.put("said", ok);
    return o;
  }

  @Override
  protected void handleOnPause() { super.handleOnPause(); hush(); }

  /**
   * hush() answers all open calls before shutdown. Setting state back to NEW lets the next speak
   * call build a new engine.
   */
  @Override
  protected void handleOnDestroy() { hush(); close(); state = NEW; super.handleOnDestroy(); }
}
