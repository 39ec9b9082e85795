package com.lanrilor.healthy;

import android.content.ComponentName;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * ShareIn.
 *
 * Lets another app send text to this app, and lets this app share text out.
 * Text that arrives before the page listens is held until the page takes it.
 */
@CapacitorPlugin(name = "ShareIn")
public class ShareInPlugin extends Plugin {

  /**
   * Holds at most one text. A newer share replaces one that was never taken.
   */
  private String pending = null;

  @Override
  public void load() {
    Intent start = getActivity().getIntent();
    String text = read(start);
    if (text != null) {
      pending = text;
      // Rewrites the intent so read() returns null for it afterwards, and the same text is not
      // delivered twice.
      consume(start);
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    String text = read(intent);
    if (text == null) return;
    consume(intent);
    // A live listener gets the text at once. Otherwise it waits for take().
    if (hasListeners("shared")) {
      JSObject ev = new JSObject();
      ev.put("text", text);
      notifyListeners("shared", ev);
    } else {
      pending = text;
    }
  }

  // ── called from the page ─────────────────────────────────────

  /** What was received before the page was watching. */
  @PluginMethod
  public void take(PluginCall call) {
    JSObject out = new JSObject();
    if (pending != null) out.put("text", pending);
    // Each held text is handed out once. The answer is {} when nothing waits.
    pending = null;
    call.resolve(out);
  }

  /** Open the Android share sheet with the given text. */
  @PluginMethod
  public void send(PluginCall call) {
    String text = call.getString("text", "");
    String title = call.getString("title", "");
    if (text == null || text.trim().isEmpty()) {
      call.reject("Nothing to share");
      return;
    }

    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_TEXT, text);
    if (title != null && !title.isEmpty()) {
      share.putExtra(Intent.EXTRA_SUBJECT, title);
    }

    Intent chooser = Intent.createChooser(share, "Share");
    // The user should choose another app, not bounce back into this one.
    chooser.putExtra(
        Intent.EXTRA_EXCLUDE_COMPONENTS,
        new ComponentName[] { new ComponentName(getContext(), MainActivity.class) });
    getActivity().startActivity(chooser);
    // Resolves once the chooser is shown, not when the user picks an app.
    call.resolve();
  }

  // ── helpers ──────────────────────────────────────────────────

  private static String read(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return null;
    String type = intent.getType();
    if (type == null || !type.startsWith("text/")) return null;
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    if (text == null) return null;
    String s = text.toString().trim();
    if (s.isEmpty()) return null;
    return s.length() > 2000 ? s.substring(0, 2000) : s;
  }

  private static void consume(Intent intent) {
    intent.setAction(Intent.ACTION_MAIN);
    intent.removeExtra(Intent.EXTRA_TEXT);
  }
}
