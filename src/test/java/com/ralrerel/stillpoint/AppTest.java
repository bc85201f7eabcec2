package com.ralrerel.stillpoint;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.ralrerel.stillpoint.keystore.AndroidKeyStoreStandIn;
import com.ralrerel.stillpoint.server.StubServer;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as its host does, with the server replacement and the keystore stand-in, and taps its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static final StubServer server;
  static { AndroidKeyStoreStandIn.install(); server = StubServer.ensureRunning(); }
  MainActivity activity;

  MainActivity start() { prefs().edit().putBoolean("onboarding_complete", true).apply(); return launch(); }
  MainActivity launch() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); idleFor(600); return activity; }
  SharedPreferences prefs() { return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("stillpoint_native", 0); }
  void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  void waitUntil(BooleanSupplier done) {
    for (int i = 0; i < 500; i++) { idle(); if (done.getAsBoolean()) return; try { Thread.sleep(20); } catch (InterruptedException e) { break; } }
    fail("timed out");
  }

  /** The view showing text (exactly, else containing it, else an EditText's hint), in the top dialog first, then the activity. */
  View find(String text) {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) { View v = find(shown.get(i).getWindow().getDecorView(), text); if (v != null) return v; }
    return find(activity.getWindow().getDecorView(), text);
  }
  View find(View root, String text) { View v = search(root, text, true); return v != null ? v : search(root, text, false); }
  View search(View v, String text, boolean exact) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView) {
      String s = ((TextView) v).getText().toString();
      if (exact ? s.equals(text) : s.contains(text) || v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(text)) return v;
    }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = search(((ViewGroup) v).getChildAt(i), text, exact); if (f != null) return f; }
    return null;
  }
  boolean shows(String text) { return find(text) != null; }
  /** Clicks the nearest view that handles clicks, from the one showing text up. */
  void tap(String text) {
    View v = find(text); assertNotNull("no view shows " + text, v);
    while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
    v.performClick(); idle();
  }
  void type(String hint, String value) { View v = find(hint); assertNotNull("no field " + hint, v); ((EditText) v).setText(value); }
  /** Picks a list item of the latest AlertDialog by its text. */
  void item(String text) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); CharSequence[] items = shadowOf(d).getItems();
    for (int i = 0; i < items.length; i++) if (items[i].toString().contains(text)) { shadowOf(d).clickOnItem(i); idle(); return; }
    fail("no item " + text);
  }
  String toast() { return ShadowToast.getTextOfLatestToast(); }

  /** Creates an account through More, Account &amp; Sync and the email code, as a person does. */
  void signUp(String email) {
    activity.open("More"); tap("Account & Sync"); tap("Optional online sync");
    type("Email address", email); type("Password", "calm-password-1"); tap("Create account");
    waitUntil(() -> server.lastCode(email) != null && shows("6-digit email code"));
    type("6-digit email code", server.lastCode(email)); tap("Verify");
    waitUntil(() -> ServerApi.signedIn(activity));
  }
  static String email(String who) { return who + System.nanoTime() + "@mail.test"; }
}
