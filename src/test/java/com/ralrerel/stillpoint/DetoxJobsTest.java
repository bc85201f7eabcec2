/*
 * Drives the Mobile Detox flows of MainActivity under Robolectric: the disclosure and Plus gate,
 * Soft and Hard sessions started now, scheduled windows, night mode, emergency unlock by
 * Authenticator code, the finished-session reward and the accessibility service's app filter.
 * Tests arrange state by writing shared preferences through prefs(), tap through the UI, then read
 * back preference keys and the alarms registered with the shadow AlarmManager. Alarms are told
 * apart by the action of their saved intent, and fire() hands that intent straight to
 * DetoxLauncher.onReceive, so a scheduled start or end runs without waiting for its trigger time.
 * Most tests call hub() first, because it grants Plus, stores the TOTP secret and opens the hub.
 */
package com.ralrerel.stillpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Spinner;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class DetoxJobsTest extends AppTest {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by hub(); wrongCode() and the emergency-unlock test derive codes from it, so it stays null
   * in tests that skip hub().
   */
  String secret;

  /** Plus active, the trusted Authenticator paired, the disclosure accepted, and the hub open. */
  void hub() {
    // plus_until lies one day (86,400,000 ms) ahead, so Plus stays active for the whole test; the
    // disclosure flag skips the "How Mobile Detox works" screen that j22 walks through.
    prefs().edit().putLong("plus_until", System.currentTimeMillis() + 86_400_000L).putBoolean("detox_accessibility_disclosure", true).apply();
    DetoxTotp.save(app, secret = DetoxTotp.newSecret());
    start(); activity.open("More"); tap("Mobile detox");
  }
  /**
   * Starts a Soft Detox of the default length, which j24 shows to be 30 minutes.
   */
  void softNow() { tap("Choose Soft or Hard Detox"); item("Soft Detox"); }
  /** Back in MainActivity after another screen: onResume runs its posted detox refresh. */
  void returnToApp() { Instrumentation i = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation(); i.callActivityOnPause(activity); i.callActivityOnResume(activity); idleFor(300); }
  /**
   * Takes the next activity started from MainActivity off the shadow's queue and returns its class
   * name, or the intent action for implicit intents such as the accessibility settings screen.
   */
  String opened() { Intent i = shadowOf(activity).getNextStartedActivity(); return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction(); }
  /**
   * Scans every alarm on the application's AlarmManager and returns the first whose saved intent
   * carries the action kind, or null when none does; tests assert that null to show an alarm was
   * never set.
   */
  ScheduledAlarm alarm(String kind) {
    for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
      if (kind.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
    return null;
  }
  /**
   * Replays the alarm's own intent, so the receiver sees exactly what the system would deliver; a
   * missing alarm makes alarm() return null and the test fails with an exception.
   */
  void fire(String kind) { new DetoxLauncher().onReceive(app, shadowOf(alarm(kind).operation).getSavedIntent()); }
  /** Selects position in the spinner that follows the label. */
  void pick(String label, int position) { View l = find(label); ViewGroup g = (ViewGroup) l.getParent(); ((Spinner) g.getChildAt(g.indexOfChild(l) + 1)).setSelection(position); }
  /**
   * Counts up from 000000, formatting each n as six digits with Locale.ROOT, and returns the first
   * code verifySecret rejects, so the test never types a currently valid code by chance.
   */
  String wrongCode() { for (int n = 0; ; n++) { String w = String.format(Locale.ROOT, "%06d", n); if (!DetoxTotp.verifySecret(secret, w)) return w; } }
  /**
   * Any lock task state other than NONE counts as pinned.
   */
  boolean pinned() { return app.getSystemService(ActivityManager.class).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE; }
  long now() { return System.currentTimeMillis(); }

  /**
   * Without Plus the hub shows the disclosure first and then the Plus offer instead of the start
   * controls.
   */
  @Test public void j22_disclosureFirstThenPlusLock() {
    start(); activity.open("More"); tap("Mobile detox");
    assertTrue(shows("How Mobile Detox works")); tap("Continue");
    assertTrue(shows("Included with Stillpoint Plus")); assertFalse(shows("Start focus now"));
    prefs().edit().putLong("plus_until", now() + 86_400_000L).apply();
    // Going back and reopening rebuilds the hub so it reads the new plus_until; the disclosure is
    // not shown again once Continue accepted it.
    activity.onBackPressed(); tap("Mobile detox");
    assertTrue(shows("Start focus now") && shows("Schedule a specific time") && shows("Night detox until morning"));
  }

  @Test public void j24_softNowPinsTheFocusScreenUntilTheEnd() {
    hub(); softNow();
    // The started intent is kept so the focus screen is built below from exactly what the hub
    // sent.
    Intent focus = shadowOf(activity).getNextStartedActivity();
    assertEquals(DetoxBlockActivity.class.getName(), focus.getComponent().getClassName());
    // The 2-second delta absorbs the time between the tap and this assertion.
    assertEquals(now() + 30 * 60_000L, prefs().getLong("detox_until", 0), 2_000);
    assertEquals(prefs().getLong("detox_until", 0), alarm("restore").triggerAtTime);
    DetoxBlockActivity block = Robolectric.buildActivity(DetoxBlockActivity.class, focus).setup().get();
    assertTrue(pinned()); assertTrue(find(block.getWindow().getDecorView(), "Focus now") != null);
    // Phone marks an essential session and leaves lock task so the dialer can open; cancelling the
    // dial result clears the flag again.
    find(block.getWindow().getDecorView(), "Phone").performClick();
    assertTrue(prefs().getBoolean("detox_essential_session", false)); assertFalse(pinned());
    ShadowActivity.IntentForResult dial = shadowOf(block).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_DIAL, dial.intent.getAction());
    shadowOf(block).receiveResult(dial.intent, Activity.RESULT_CANCELED, null);
    assertFalse(prefs().getBoolean("detox_essential_session", false));
    // Neither Back nor a minute of idling finishes the focus screen; only the restore alarm below
    // does.
    block.onBackPressed(); idleFor(60_000); assertFalse(block.isFinishing());
    fire("restore"); idleFor(30_000);
    assertTrue(block.isFinishing()); assertFalse(pinned());
  }

  @Test public void j24_hardAsksForTheServiceThenStartsOnReturn() {
    // The Hard path needs two confirmations, then sends the user to accessibility settings because
    // the service is not yet enabled.
    hub(); tap("Choose Soft or Hard Detox"); item("Hard Detox"); tap("Continue with Hard Detox"); tap("I understand and continue");
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened());
    // "duration" records what to start once the service connects; until then no session is active.
    assertEquals("duration", prefs().getString("detox_pending_action", "")); assertFalse(prefs().getBoolean("detox_active", false));
    // Writing the secure settings stands in for the user enabling the service, so the service
    // connects as if enabled.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, new ComponentName(app, DetoxAccessibilityService.class).flattenToString());
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    DetoxAccessibilityService service = Robolectric.setupService(DetoxAccessibilityService.class);
    service.onServiceConnected();
    // Connecting the service brings MainActivity back to the front.
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // The resumed hub consumes the pending action and starts the session with "strong" protection.
    returnToApp();
    assertTrue(prefs().getBoolean("detox_active", false)); assertEquals("strong", prefs().getString("detox_protection_mode", ""));
    assertTrue(shows("Detox is active")); assertFalse(prefs().contains("detox_pending_action"));
  }

  @Test public void j25_customWindowStartsAndEndsByItsAlarms() {
    hub();
    // Half-hour slot of the current time, 0 to 47; at 14:45, 14 × 2 + 45 / 30 = 29.
    Calendar c = Calendar.getInstance(); int slot = c.get(Calendar.HOUR_OF_DAY) * 2 + c.get(Calendar.MINUTE) / 30;
    // The start lies two slots (an hour) ahead and the end two slots later; % 48 wraps past
    // midnight, so slot 46 gives start 0 and end 2.
    pick("STARTS", (slot + 2) % 48); pick("ENDS", (slot + 4) % 48);
    tap("Schedule Soft or Hard Detox"); item("Soft Detox");
    // A scheduled Soft Detox stays inactive until its start alarm fires.
    assertEquals("Soft Detox scheduled · tap its notification to begin", toast());
    assertTrue(prefs().getLong("detox_start", 0) > now()); assertFalse(prefs().getBoolean("detox_active", false));
    assertEquals(prefs().getLong("detox_start", 0), alarm("start").triggerAtTime);
    // The start alarm activates the session and posts a notification whose content intent opens
    // DetoxBlockActivity.
    fire("start");
    assertTrue(prefs().getBoolean("detox_active", false));
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    assertEquals(DetoxBlockActivity.class.getName(), shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    fire("restore");
    // The restore alarm clears both the active and the scheduled flags.
    assertFalse(prefs().getBoolean("detox_active", false) || prefs().getBoolean("detox_scheduled", false));
  }

  @Test public void j26_nightDetoxUntilTheChosenHour() {
    hub(); tap("Night detox until morning");
    // Position 2 is the morning hour the assertions below expect to read 08:00, at its next
    // occurrence within one day.
    pick("Unlock automatically in the morning", 2);
    tap("Choose mode and activate"); item("Soft Detox");
    Calendar end = Calendar.getInstance(); end.setTimeInMillis(prefs().getLong("detox_until", 0));
    assertEquals(8, end.get(Calendar.HOUR_OF_DAY)); assertEquals(0, end.get(Calendar.MINUTE));
    assertTrue(end.getTimeInMillis() > now() && end.getTimeInMillis() <= now() + 86_400_000L);
    assertEquals("Night detox", prefs().getString("detox_mode", ""));
    // Night detox opens the focus screen at once instead of waiting for an alarm.
    assertEquals(DetoxBlockActivity.class.getName(), opened());
    assertEquals(end.getTimeInMillis(), alarm("restore").triggerAtTime);
  }

  @Test public void j27_emergencyUnlockNeedsTheCurrentCode() {
    // returnToApp lets the resumed hub refresh so the Emergency unlock button is shown.
    hub(); softNow(); returnToApp();
    tap("Emergency unlock"); type("Enter 6-digit Authenticator code", wrongCode()); tap("Unlock");
    assertEquals("Authenticator code is incorrect or expired", toast()); assertTrue(prefs().getBoolean("detox_active", false));
    // The valid code is DetoxTotp.code for the current 30-second step, now() / 30,000.
    tap("Emergency unlock"); type("Enter 6-digit Authenticator code", DetoxTotp.code(secret, now() / 30_000L)); tap("Unlock");
    assertFalse(prefs().getBoolean("detox_active", false)); assertTrue(shows("Detox is ready"));
  }

  @Test public void j28_finishedSessionEarnsItsRewardAndCarePointsOnce() {
    hub(); signUp(email("detox"));
    // Opening the tasks screen first settles the day, so before is not disturbed by a later
    // rollover.
    activity.showTasks(); int before = prefs().getInt("care_points", 0);
    activity.showDetoxHub(); softNow();
    prefs().edit().putLong("detox_until", now() - 1).apply(); fire("restore"); // its end has passed
    assertTrue(prefs().getBoolean("detox_reward_pending", false));
    // start() relaunches the app, which pays the pending reward asynchronously, hence waiting for
    // the toast.
    start(); waitUntil(() -> "+30 Kindness Points".equals(toast()));
    assertFalse(prefs().getBoolean("detox_reward_pending", false));
    // Two more visits show the session's care points are added only once: exactly 10 above before.
    activity.showTasks(); activity.showTasks();
    assertEquals(before + 10, prefs().getInt("care_points", 0));
  }

  @Test public void customWindowCrossesMidnightOrStartsNow() {
    hub();
    Calendar c = Calendar.getInstance(); int slot = c.get(Calendar.HOUR_OF_DAY) * 2 + c.get(Calendar.MINUTE) / 30;
    // A window starting in the current slot begins immediately, so there is a restore alarm but no
    // start alarm.
    activity.saveCustomDetox(slot, (slot + 2) % 48, "focus");
    assertTrue(prefs().getBoolean("detox_active", false)); assertEquals("Custom detox started", toast());
    assertNull(alarm("start")); assertEquals(prefs().getLong("detox_until", 0), alarm("restore").triggerAtTime);
    // Slots 46 to 2 run from 23:00 to 01:00 the next day, two hours across midnight.
    activity.saveCustomDetox(46, 2, "focus");
    Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
    from.setTimeInMillis(prefs().getLong("detox_start", 0)); to.setTimeInMillis(prefs().getLong("detox_until", 0));
    assertEquals(23, from.get(Calendar.HOUR_OF_DAY)); assertEquals(1, to.get(Calendar.HOUR_OF_DAY));
    assertEquals(2 * 3_600_000L, to.getTimeInMillis() - from.getTimeInMillis());
  }

  @Test public void serviceReturnsTheFocusScreenOnlyOverOtherAppsInAHardSession() {
    // The app itself, dialer, telecom, messaging, settings and system UI packages pass the filter;
    // a game and the launcher do not.
    for (String p : new String[]{app.getPackageName(), "com.google.android.dialer", "com.android.server.telecom", "com.google.android.apps.messaging", "com.android.settings", "com.android.systemui"})
      assertTrue(p, DetoxAccessibilityService.allowed(app, p));
    assertFalse(DetoxAccessibilityService.allowed(app, "com.example.game"));
    assertFalse(DetoxAccessibilityService.allowed(app, "com.google.android.apps.nexuslauncher"));
    DetoxAccessibilityService service = Robolectric.setupService(DetoxAccessibilityService.class);
    AccessibilityEvent game = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED); game.setPackageName("com.example.game");
    // With "focus" protection a game in the foreground does not bring back the focus screen.
    prefs().edit().putBoolean("detox_active", true).putLong("detox_until", now() + 60_000).putString("detox_protection_mode", "focus").apply();
    service.onAccessibilityEvent(game); assertNull(shadowOf(app).getNextStartedActivity());
    // A "strong" session still lets other apps through while an essential session is open.
    prefs().edit().putString("detox_protection_mode", "strong").putBoolean("detox_essential_session", true).apply();
    service.onAccessibilityEvent(game); assertNull(shadowOf(app).getNextStartedActivity());
    prefs().edit().putBoolean("detox_essential_session", false).apply();
    // Only a "strong" session with no essential session returns the focus screen over the game.
    service.onAccessibilityEvent(game);
    assertEquals(DetoxBlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
