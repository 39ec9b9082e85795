/*
 * Tests the ShareIn plug-in for text shared into the app and text shared out. Incoming text comes
 * as an ACTION_SEND intent, either the launch intent or one delivered to the running activity, and
 * the page gets it through take or a "shared" listener. take hands each text out once and answers
 * {} when none is left. send opens a system chooser around a text/plain share that leaves this app
 * out.
 */
package com.lanrilor.healthy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareInPluginTest {
  /**
   * A share intent of the given MIME type carrying the text as EXTRA_TEXT.
   */
  private static Intent share(String type, String text) {
    return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
  }

  @Test
  public void textSharedAtLaunchIsTakenOnce() throws Exception {
    Intent shared = share("text/plain", "  two glasses of water  ");
    // The manifest must route a text/plain share to MainActivity for the launch intent below to be
    // realistic.
    ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(shared, 0).activityInfo;
    assertEquals(MainActivity.class.getName(), target.name);
    App app = new App(shared);
    // The shared text comes back trimmed; a second take finds nothing and answers {}.
    assertEquals("two glasses of water", app.call("ShareIn", "take", "{}").getJSObject("data").getString("text"));
    assertEquals("{}", app.call("ShareIn", "take", "{}").getJSObject("data").toString());

    // A non-text type and text that is only spaces both count as nothing shared.
    for (Intent nothing : new Intent[] {share("image/png", "a picture"), share("text/plain", "   ")}) {
      assertEquals("{}", new App(nothing).call("ShareIn", "take", "{}").getJSObject("data").toString());
    }
  }

  @Test
  public void textSharedWhileRunningGoesToTheListenerOrWaits() throws Exception {
    App app = new App();
    // With singleTask the running activity receives the new share through newIntent instead of a
    // second activity starting.
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.activity.getPackageManager().getActivityInfo(app.activity.getComponentName(), 0).launchMode);
    app.controller.newIntent(share("text/plain", "walk 20 minutes"));
    assertEquals("walk 20 minutes", app.call("ShareIn", "take", "{}").getJSObject("data").getString("text"));

    // The addListener call's callback id is where each later "shared" event is answered, so answer
    // finds the event by that id.
    String listener = app.post("ShareIn", "addListener", "{\"eventName\":\"shared\"}");
    app.controller.newIntent(share("text/plain", "sleep at ten"));
    assertEquals("sleep at ten", app.answer(listener).getJSObject("data").getString("text"));
    // Text handed to a listener is not also kept for take.
    assertEquals("{}", app.call("ShareIn", "take", "{}").getJSObject("data").toString());
  }

  @Test
  public void sendOpensTheChooserWithoutThisApp() throws Exception {
    App app = new App();
    // Blank text is rejected with this message and starts no activity.
    assertEquals("Nothing to share", app.call("ShareIn", "send", "{\"text\":\" \"}").getJSObject("error").getString("message"));
    assertNull(shadowOf(app.activity).getNextStartedActivity());

    assertFalse(app.call("ShareIn", "send", "{\"text\":\"My steps\",\"title\":\"Today\"}").has("error"));
    Intent chooser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals("My steps", sent.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Today", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    Parcelable[] excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS);
    // The app's own MainActivity is excluded, so it does not offer itself as a target for its own
    // share.
    assertEquals(new ComponentName(app.activity, MainActivity.class), excluded[0]);
  }
}
