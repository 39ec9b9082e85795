/*
 * Listens for one spoken sentence through an Android speech service and answers the page's start
 * call exactly once. Every plugin method and every listener callback is posted to the main looper,
 * so all fields change on one thread. begin() cancels any earlier listening, makes a recognizer
 * and arms a silence timer. The listening then finishes through end(), which rejects the call, or
 * through onResults, which resolves it. A turn counter, bumped by each begin and each finish,
 * makes late callbacks and timers from an older recognizer do nothing.
 */
package com.lanrilor.healthy;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Listen.
 *
 * Turns the microphone on and hears one sentence.
 *
 * The speech service is watched directly —
 *   - onReadyForSpeech  → it says it is listening
 *   - onRmsChanged      → it says it can hear sound
 *   - neither in 6 s    → the listening ends as "silent"
 *   - an error          → always a number, and every number has a sentence
 *
 * Every exit answers exactly once.
 */
@CapacitorPlugin(name = "Listen")
public class ListenPlugin extends Plugin {

  /**
   * If neither a ready signal nor a sound level arrives within this many milliseconds after
   * startListening, the listening ends with code "silent".
   */
  private static final long SILENT_MS = 6000;

  /**
   * Runs all state changes, whether they come from plugin methods, the timer or Heard callbacks,
   * on the main looper.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private SpeechRecognizer recognizer;
  /**
   * The start call still waiting for an answer. end() and onResults take it and set it to null, so
   * each call is answered at most once.
   */
  private PluginCall asked;
  /**
   * Generation counter for the current listening. For example, with turn at 0, begin's end() makes
   * it 1 and ++turn gives mine = 2. An error at turn 2 ends the listening and moves turn to 3, so
   * the 6 s timer, which still holds 2, does nothing.
   */
  private int turn = 0;
  private boolean ready = false;
  /**
   * alive means any sign of life from the service, which stops the silence timer. ready and spoke
   * go back to the page in the rejection payload.
   */
  private boolean alive = false;
  private boolean spoke = false;
  /**
   * Measured with elapsedRealtime so that clock changes cannot skew the "ms" sent back on
   * rejection.
   */
  private long startedAt = 0;

  // ── What may hear us (for the phone settings box) ────────────

  @PluginMethod
  public void services(final PluginCall call) {
    // Reports each installed recognition service as a flattened component name, plus the system
    // default from secure settings. "def" stays empty when the setting is missing, unparsable or
    // unreadable.
    final JSArray services = new JSArray();
    for (ComponentName c : found()) services.put(c.flattenToString());
    String asIs = "";
    try {
      String raw = Settings.Secure.getString(
        getContext().getContentResolver(), "voice_recognition_service");
      ComponentName d = raw == null ? null : ComponentName.unflattenFromString(raw);
      if (d != null) asIs = d.flattenToString();
    } catch (Exception ignored) { }
    JSObject out = new JSObject();
    out.put("services", services);
    out.put("def", asIs);
    out.put("sdk", Build.VERSION.SDK_INT);
    call.resolve(out);
  }

  // ── Hear ─────────────────────────────────────────────────────

  @PluginMethod
  public void start(final PluginCall call) {
    // Only schedules begin(). The call is answered later by begin, end or onResults.
    main.post(() -> begin(call));
  }

  @PluginMethod
  public void stop(final PluginCall call) {
    main.post(() -> {
      // Asks the service to stop recording so it can deliver results. This call resolves at once,
      // even when nothing is listening, and the start call is still answered by onResults or
      // onError.
      try { if (recognizer != null) recognizer.stopListening(); } catch (Exception ignored) { }
      call.resolve();
    });
  }

  @PluginMethod
  public void cancel(final PluginCall call) {
    // Rejects any pending start call with code "cancel" and its payload, then resolves this call.
    main.post(() -> { end("cancel", "The app ended the listening"); call.resolve(); });
  }

  // ── Speech services on this phone ────────────────────────────

  private List<ComponentName> found() {
    // Returns an empty list if the package query throws. Entries without a package or class name
    // are skipped.
    List<ComponentName> list = new ArrayList<>();
    try {
      List<ResolveInfo> xs = getContext().getPackageManager()
        .queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
      if (xs != null) for (ResolveInfo ri : xs) {
        if (ri != null && ri.serviceInfo != null && ri.serviceInfo.packageName != null && ri.serviceInfo.name != null)
          list.add(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
      }
    } catch (Exception ignored) { }
    return list;
  }

  // ── Begin ────────────────────────────────────────────────────

  private void begin(final PluginCall call) {
    // Runs before the permission and service checks, so an earlier listening is rejected with
    // "cancel" and its recognizer destroyed even when this new call is refused.
    end("cancel", "A new listening took its place");
    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Rejections made here do not go through end(), so they carry no ready/spoke/ms payload.
      call.reject("The app may not use the microphone", "perm");
      return;
    }
    String language = call.getString("language", "en-IN");
    if (language == null || language.isEmpty()) language = "en-IN";
    String service = call.getString("service", "");
    // Values of null or below 1 become 1 at the intent. For example, 0 gives 1 and 3 stays 3.
    Integer maxResults = call.getInt("maxResults", 1);

    List<ComponentName> allowed = found();
    ComponentName pick = null;
    // A named service must parse as a flattened component name and match an installed one, or the
    // call is rejected with "none". When no service is named, pick stays null and the default
    // recognizer is used, but only if at least one service exists.
    if (service != null && !service.isEmpty()) {
      ComponentName named = ComponentName.unflattenFromString(service);
      if (named == null || !allowed.contains(named)) {
        call.reject("That speech service is not on this phone", "none");
        return;
      }
      pick = named;
    } else if (allowed.isEmpty()) {
      call.reject("This phone has no speech service", "none");
      return;
    }

    // Claims a fresh turn. The Heard listener and the silence timer both hold this value and act
    // only while it is still current.
    final int mine = ++turn;
    this.asked = call;
    this.ready = false;
    this.alive = false;
    this.spoke = false;
    this.startedAt = SystemClock.elapsedRealtime();

    try {
      recognizer = (pick == null)
        ? SpeechRecognizer.createSpeechRecognizer(getContext())
        : SpeechRecognizer.createSpeechRecognizer(getContext(), pick);
      // Binding the listener to mine means callbacks from this recognizer are ignored once a later
      // begin or any finish has moved turn.
      recognizer.setRecognitionListener(new Heard(mine));

      Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
      i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults != null && maxResults >= 1 ? maxResults : 1);
      i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
      i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
      recognizer.startListening(i);
    } catch (Exception e) {
      // Ends with code "fail" and the exception message, or the text "null" when there is none.
      // Returning here skips arming the silence timer.
      if (mine == turn) end("fail", String.valueOf(e.getMessage()));
      return;
    }

    // Fires once, SILENT_MS later. It does nothing if this listening already finished or a newer
    // one began, both of which change turn, or if the service showed life.
    main.postDelayed(() -> {
      if (mine == turn && !alive) end("silent", "The speech service did not answer");
    }, SILENT_MS);
  }

  /**
   * Takes the call before anything else, bumps turn so pending callbacks of this listening are
   * dropped, and destroys the recognizer. Only then does it reject, with the given code and the
   * ready/spoke/ms of the listening that ended. With no pending call it only cleans up, which is
   * how begin uses it.
   */
  private void end(String code, String message) {
    PluginCall errand = asked;
    asked = null;
    turn++;
    close();
    if (errand == null) return;
    JSObject got = new JSObject();
    got.put("ready", ready);
    got.put("spoke", spoke);
    got.put("ms", SystemClock.elapsedRealtime() - startedAt);
    errand.reject(message, code, got);
  }

  /**
   * Clears the field first so nothing reaches a recognizer being torn down. It calls cancel, then
   * destroy, each guarded on its own so one failure does not skip the other.
   */
  private void close() {
    SpeechRecognizer r = recognizer;
    recognizer = null;
    if (r == null) return;
    try { r.cancel(); } catch (Exception ignored) { }
    try { r.destroy(); } catch (Exception ignored) { }
  }

  /**
   * Turns a SpeechRecognizer error number into a sentence. A number not listed here gives "Speech
   * error " followed by the number, for example "Speech error 99".
   */
  private static String why(int code) {
    switch (code) {
      case SpeechRecognizer.ERROR_AUDIO:                    return "Audio recording error";
      case SpeechRecognizer.ERROR_CLIENT:                   return "Client side error";
      case SpeechRecognizer.ERROR_NETWORK:                  return "Network error";
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:          return "Network timeout";
      case SpeechRecognizer.ERROR_NO_MATCH:                 return "No match";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:          return "The speech service is busy";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Insufficient permissions";
      case SpeechRecognizer.ERROR_SERVER:                   return "The speech server sent an error";
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:           return "No speech input";
      case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:        return "Too many requests";
      case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:      return "The speech service went away";
      case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:   return "This speech service does not know the language";
      case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:     return "The language is not downloaded for this speech service";
      default:                                              return "Speech error " + code;
    }
  }

  /**
   * Leaving the foreground rejects the pending call with "cancel" and releases the recognizer.
   */
  @Override
  protected void handleOnPause() { super.handleOnPause(); end("cancel", "The app went to the background"); }

  /**
   * Ends the listening before the parent tears down the plugin.
   */
  @Override
  protected void handleOnDestroy() { end("cancel", "The app was closed"); super.handleOnDestroy(); }

  /** The recognizer calls from its own thread; everything answers here. */
  private final class Heard implements RecognitionListener {
    private final int mine;
    Heard(int mine) { this.mine = mine; }

    /**
     * Posts the work to the main looper and runs it only if this listener's turn is still current
     * when it gets there.
     */
    private void on(Runnable r) { main.post(() -> { if (mine == turn) r.run(); }); }

    @Override public void onReadyForSpeech(Bundle params)  { on(() -> { alive = true; ready = true; }); }
    @Override public void onBeginningOfSpeech()            { on(() -> { alive = true; ready = true; spoke = true; }); }
    /**
     * Level updates arrive often, so once alive is set nothing more is posted.
     */
    @Override public void onRmsChanged(float rmsdB)         { if (!alive) on(() -> alive = true); }
    @Override public void onEndOfSpeech()                  { on(() -> { alive = true; }); }
    @Override public void onBufferReceived(byte[] buffer)   { }
    @Override public void onPartialResults(Bundle partialResults) { }
    @Override public void onEvent(int eventType, Bundle params) { }

    @Override
    public void onError(int error) {
      // The rejection code is the error number as text, and the message comes from why().
      on(() -> end(String.valueOf(error), why(error)));
    }

    @Override
    public void onResults(Bundle results) {
      // A missing bundle or result list, or a failure reading it, still resolves, with an empty
      // matches array. Null strings are left out.
      on(() -> {
        JSArray matches = new JSArray();
        try {
          ArrayList<String> got = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          if (got != null) for (String s : got) if (s != null) matches.put(s);
        } catch (Exception ignored) { }
        JSObject out = new JSObject();
        out.put("matches", matches);
        // Same bookkeeping as end(): take the call, bump turn and destroy the recognizer, but
        // resolve instead of reject.
        PluginCall errand = asked;
        asked = null;
        turn++;
        close();
        if (errand != null) errand.resolve(out);
      });
    }
  }
}
