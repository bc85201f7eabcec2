/*
 * Exercises the plan, journal, insights, themes and profile screens of MainActivity, then the
 * rules beneath them: day rollover scoring, the calorie estimate, reminder timing and
 * TaskAlarmReceiver. Tests seed shared preferences, tap through the UI with AppTest helpers and
 * check preference keys, shadow alarms and posted notifications. Reminder alarms are matched by
 * their task_id extra, and the notifications here use ids of 7000 plus the task id. Card, dialog
 * and view helpers walk the live view tree, so they only work after start() has built the
 * activity.
 */
package com.ralrerel.stillpoint;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Jobs J11–J21 (plan, journal, insights, themes, profile) tapped through MainActivity, then the rules they rest on. */
public class PlanJobsTest extends AppTest {
  static final long MIN = 60_000L;
  Context app() { return RuntimeEnvironment.getApplication(); }
  /**
   * Pre-granted permissions keep notifications and the step counter from being blocked.
   */
  void grant(String... permissions) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions); }
  /** The pending reminder alarm of a task (set from the activity or the application), or null. */
  ScheduledAlarm alarm(int task) {
    // Both alarm managers are searched because reminders may be set through either; the activity
    // is skipped while it is still null, and the -1 default never matches a real task id.
    for (Context c : new Context[]{app(), activity}) if (c != null)
      for (ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
        if (shadowOf(a.operation).getSavedIntent().getIntExtra("task_id", -1) == task) return a;
    return null;
  }
  /**
   * Returns null when nothing was posted under that id, which the receiver tests rely on.
   */
  Notification notification(int id) { return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id); }
  String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }
  /** The card of the content column that holds the view showing text. */
  ViewGroup card(String text) { View v = find(text); while (v.getParent() != activity.content) v = (View) v.getParent(); return (ViewGroup) v; }
  /** The n-th view of exactly class c under root, in layout order. */
  <T extends View> T view(View root, Class<T> c, int n) { List<View> out = new ArrayList<>(); collect(root, c, out); return c.cast(out.get(n)); }
  void collect(View v, Class<?> c, List<View> out) {
    // Exact class rather than instanceof, so a search for Button does not also collect CheckBox or
    // Switch, which extend it.
    if (v.getClass() == c) out.add(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
  }
  View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
  /**
   * Idling 100 ms lets the selection listener's posted work run before the next step.
   */
  void pick(int spinner, int position) { view(dialog(), Spinner.class, spinner).setSelection(position); idleFor(100); }
  /**
   * The value is the first child of the label's parent, shown above the title.
   */
  String stat(String title) { return ((TextView) ((ViewGroup) find(title).getParent()).getChildAt(0)).getText().toString(); }
  void openActivities() { start(); tap("Plan"); tap("Activities"); }

  @Test public void j11_todaysActivitiesTickRemindRollOverAndNotify() {
    // Each of the 13 built-in activities gets its own reminder alarm.
    grant(POST_NOTIFICATIONS); openActivities();
    assertTrue(shows("0 of 13 completed"));
    for (int i = 0; i < 13; i++) assertNotNull("reminder " + i, alarm(i));
    CheckBox morning = view(card("Morning light"), CheckBox.class, 0);
    // Ticking cancels the task's reminder and unticking schedules it again.
    morning.performClick();
    assertTrue(prefs().getBoolean("task_0", false)); assertNull(alarm(0));
    morning.performClick();
    assertFalse(prefs().getBoolean("task_0", false)); assertNotNull(alarm(0));
    for (String t : new String[]{"Morning light", "Water and breakfast", "One-minute breathing"}) view(card(t), CheckBox.class, 0).performClick();
    // Turns on accountability deductions for the rollover below.
    find("Accountability deductions for missed daily activities").performClick();
    tap("‹"); tap("Activities");
    assertTrue(shows("3 of 13 completed") && shows("30 points · completed activity +10"));
    // An old task_day makes the next visit roll the day over.
    prefs().edit().putString("task_day", "2000-01-01").commit();
    tap("‹"); tap("Activities");
    // 3 × 10 earned, 7 countable activities missed: 35 capped to 25.
    assertTrue(shows("0 of 13 completed") && shows("5 points · completed activity +10"));
    // 30 earned minus the 25 cap leaves 5.
    assertEquals(5, prefs().getInt("care_points", 0));

    view(card("Morning light"), Button.class, 0).performClick();
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    // 07:15 is stored as "07:15", shown as 7:15 and the reminder rescheduled.
    time.updateTime(7, 15); time.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
    assertEquals("07:15", prefs().getString("task_time_0", null)); assertTrue(shows("7:15")); assertNotNull(alarm(0));

    ViewGroup water = card("Water and breakfast");
    // Spinner position 3 is the delay the second button applies, 30 minutes, checked to within 2
    // seconds.
    view(water, Spinner.class, 0).setSelection(3);
    long before = System.currentTimeMillis();
    view(water, Button.class, 1).performClick();
    assertEquals("Reminder postponed", toast());
    assertEquals(before + 30 * MIN, alarm(1).triggerAtTime, 2000);

    // The switch turns off this task's reminders and cancels its alarm.
    view(card("One-minute breathing"), Switch.class, 0).performClick();
    assertFalse(prefs().getBoolean("task_remind_2", true)); assertNull(alarm(2));

    tap("Send test notification now");
    assertEquals("Stillpoint notifications are working", title(notification(7999)));
  }

  @Test public void j12_customizePlanSwitchesBuiltInsAndEditsPersonalActivities() {
    openActivities(); tap("Customize my plan");
    CheckBox plant = (CheckBox) find("Plant care");
    // Switching off task 9 drops its alarm; switching it back on reschedules it.
    plant.performClick();
    assertFalse(prefs().getBoolean("task_enabled_9", true)); assertNull(alarm(9));
    plant.performClick();
    assertTrue(prefs().getBoolean("task_enabled_9", false)); assertNotNull(alarm(9));

    // Saving with an empty name is refused and stores no id.
    tap("+ Add my own activity"); tap("Save");
    assertEquals("Activity name is required.", toast()); assertEquals("", prefs().getString("custom_task_ids", ""));
    tap("+ Add my own activity"); type("Activity name", "Gym"); type("Optional note", "Leg day"); tap("Save");
    // The first personal activity gets id 1000, apart from the built-in ids 0 to 12, and its own
    // reminder.
    assertEquals("1000", prefs().getString("custom_task_ids", "")); assertTrue(shows("Gym") && shows("Leg day")); assertNotNull(alarm(1000));
    tap("Edit"); type("Activity name", "Evening gym"); tap("Save");
    assertEquals("Evening gym", prefs().getString("custom_task_title_1000", null)); assertTrue(shows("Evening gym"));
    tap("Remove"); tap("Remove");
    assertEquals("", prefs().getString("custom_task_ids", null)); assertNull(alarm(1000)); assertFalse(shows("Evening gym"));
  }

  @Test public void j13_reminderOpensTodaysActivitiesWithTheTaskHighlighted() {
    start();
    // Calling the receiver directly posts notification 7003 and schedules the next reminder.
    new TaskAlarmReceiver().onReceive(app(), new Intent().putExtra("task_id", 3));
    Notification n = notification(7003);
    assertEquals("Short mindful walk starts soon", title(n)); assertNotNull("next reminder", alarm(3));
    // The notification's content intent opens today's activities with that task's card tinted.
    activity.onNewIntent(shadowOf(n.contentIntent).getSavedIntent()); idle();
    assertEquals("tasks", activity.visibleScreen); assertTrue(shows("Today’s activities"));
    assertEquals(Color.rgb(255, 242, 224), ((GradientDrawable) card("Short mindful walk").getBackground()).getColor().getDefaultColor());
  }

  @Test public void j14_stepCounterTicksTheDailyWalkAtTheGoal() {
    Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(steps); grant(ACTIVITY_RECOGNITION);
    openActivities();
    // Position 0 sets the goal to 1000 steps.
    view(card("Daily walking goal"), Spinner.class, 0).setSelection(0); idleFor(100);
    assertEquals(1000, prefs().getInt("step_goal", 0));
    // The counter reports running totals; the first reading, 5000, becomes the baseline, so 5600
    // counts as 600 steps.
    for (float total : new float[]{5000, 5600}) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(steps).setValues(new float[]{total}).build());
    assertTrue(shows("600 / 1000 steps")); assertFalse(prefs().getBoolean("task_12", false));
    // 6000 − 5000 = 1000 reaches the goal, ticking task 12 and showing the reward toast.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(steps).setValues(new float[]{6000}).build());
    assertTrue(shows("1000 / 1000 steps")); assertTrue(prefs().getBoolean("task_12", false));
    assertEquals("Daily walk completed · +10 care points", toast());
  }

  /**
   * Spinner 0 of the dialog chooses the food and spinner 1 the portion.
   */
  void addFood(int food, int portion) { tap("+ Choose food and portion"); pick(0, food); pick(1, portion); tap("Add to diary"); }
  void profile(String age, String weight) { tap("Set up food profile"); type("Age", age); type("Height in cm", "165"); type("Weight in kg", weight); tap("Save estimate"); }

  @Test public void j15_foodDiaryProfileAndBalance() {
    start(); tap("Plan"); tap("Food diary");
    addFood(0, 2);
    // Food 0 with portion 2 is a samosa at 1½ servings, 390 kcal.
    assertTrue(shows("390 estimated kcal today") && shows("Samosa · 1 medium · 1½ servings"));
    // Position 22 with only a name and no calories is refused.
    tap("+ Choose food and portion"); pick(0, 22); type("Custom food name", "Lassi"); tap("Add to diary");
    assertEquals("Choose a listed food or enter custom calories.", toast()); assertFalse(prefs().getString("foods", "").contains("Lassi"));
    // Age 17 fails the adult check, so no profile is stored.
    profile("17", "60");
    assertEquals("Please enter valid adult age, height and weight.", toast()); assertFalse(prefs().getBoolean("food_profile_ready", false));
    profile("30", "60");
    // 60 kg, 165 cm, 30, female, seated: 1320.25 × 1.2 = 1584.3, rounded to 1600.
    assertEquals(1600, prefs().getInt("food_target", 0)); assertTrue(shows("About 1210 kcal within your planning reference"));
    assertFalse(shows("A gentle way to rebalance"));
    // Food 17 at portion 4 adds 1650 kcal: 2040 total, 440 above the 1600 reference, which brings
    // up the rebalancing advice.
    addFood(17, 4);
    assertTrue(shows("2040 estimated kcal today") && shows("About 440 kcal above your planning reference"));
    assertTrue(shows("A gentle way to rebalance") && shows("brisk walk: about 67 min") && shows("larger than one gentle session"));
  }

  @Test public void j16_plantPhotoAndGrowthNote() {
    start(); tap("Plan"); tap("Plant care"); tap("Add growth photo");
    IntentForResult pickPhoto = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickPhoto.intent.getAction()); assertEquals("image/*", pickPhoto.intent.getType());
    Uri photo = Uri.parse("content://photos/leaf.jpg");
    // Registering an empty stream lets the content resolver open the picked uri.
    shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[0]));
    // Returning the uri with RESULT_OK stores it as plant_photo once the main looper idles.
    shadowOf(activity).receiveResult(pickPhoto.intent, Activity.RESULT_OK, new Intent().setData(photo)); idle();
    assertEquals("content://photos/leaf.jpg", prefs().getString("plant_photo", null));
    assertTrue(shows("Update growth photo")); assertNotNull(view(activity.content, ImageView.class, 0));
    // Each growth note adds 15 plant points.
    tap("Write growth note · +15 points"); type("Plant name", "Tulsi"); type("New leaf", "Two new leaves"); tap("Save");
    assertEquals(15, prefs().getInt("plant_points", 0)); assertTrue(shows("Tulsi") && shows("Two new leaves"));
  }

  @Test public void j17_weeklyDishFollowsTheChosenDiet() {
    start(); tap("Plan"); tap("Weekly cooking");
    // Whole weeks since the epoch modulo 5 choose one of five dishes, matching both arrays below.
    int week = (int) (System.currentTimeMillis() / (7 * 86_400_000L) % 5);
    assertTrue(shows("VEGETARIAN SUGGESTION") && shows(new String[]{"Vegetable poha", "Moong dal khichdi", "Paneer bhurji with roti", "Vegetable pulao", "Idli and sambar"}[week]));
    tap("Choose food preference"); item("Non-vegetarian");
    assertEquals("Non-vegetarian", prefs().getString("diet", null));
    assertTrue(shows("NON-VEGETARIAN SUGGESTION") && shows(new String[]{"Egg bhurji with roti", "Simple chicken curry", "Fish curry and rice", "Chicken pulao", "Egg curry"}[week]));
  }

  @Test public void j18_journalSavesCheckInDiaryAndCbtNewestFirst() {
    start(); tap("Journal");
    tap("✦  60-second mood check-in"); view(dialog(), SeekBar.class, 0).setProgress(7); type("Anything you want", "Tight chest"); tap("Save");
    tap("✎  Daily diary"); type("Write freely", "Long day"); tap("Save");
    tap("◇  CBT record"); type("Only the facts", "Meeting ran late"); type("Anxious, afraid", "Anxious"); tap("Save");
    // Entries are joined with "§", so three saves split into three parts.
    assertEquals(3, prefs().getString("journal", "").split("§").length);
    // Newest first: the CBT record saved last sits above the diary, which sits above the check-in
    // rated 7.
    int cbt = activity.content.indexOfChild(card("CBT · Anxious · 5/10")), diary = activity.content.indexOfChild(card("Daily diary · 5/10"));
    assertTrue(cbt < diary && diary < activity.content.indexOfChild(card("Worried · 7/10")));
    assertTrue(shows("Tight chest") && shows("Day: Long day") && shows("Situation: Meeting ran late") && shows("Trigger: CBT thought record"));
  }

  @Test public void j19_insightsCountActivitiesJournalFoodAndPoints() {
    // Seeds two ticked tasks, 15 plant points, two "§"-joined journal entries and three
    // newline-separated food lines.
    prefs().edit().putBoolean("task_0", true).putBoolean("task_3", true).putInt("plant_points", 15)
        .putString("journal", "Mon|One|x||§Sun|Two|y||").putString("foods", "8:00 AM|Poha · 1 serving|250\n9:00 AM|Tea · 1 serving|90\n1:00 PM|Dal · 1 serving|180").commit();
    start(); tap("More"); tap("Insights");
    assertEquals("2/8", stat("Activities")); assertEquals("2", stat("Journal")); assertEquals("3", stat("Food entries")); assertEquals("35", stat("Kindness points"));
  }

  @Test public void j20_themeRecoloursTheShellAndStaysChosen() {
    start(); tap("More"); tap("Themes"); item("Lavender dusk");
    assertEquals(1, prefs().getInt("theme", 0)); assertEquals("Lavender dusk selected", toast());
    assertEquals(Color.rgb(246, 242, 252), ((ColorDrawable) activity.root.getBackground()).getColor());
    // launch() rebuilds the activity, and the background shows the theme is read back from
    // preferences.
    launch();
    assertEquals(Color.rgb(246, 242, 252), ((ColorDrawable) activity.root.getBackground()).getColor());
  }

  @Test public void j21_localProfileEditsTheDisplayName() {
    start(); tap("More"); tap("Account & Sync"); tap("Local profile");
    assertTrue(shows("Your profile"));
    tap("Edit display name"); type("Your display name", "Asha"); tap("Save");
    assertEquals("Asha", prefs().getString("name", null)); assertTrue(shows("Asha"));
  }

  @Test public void rollover_awardsOnANewDayAndCapsTheDeductionAtZeroFloor() {
    start();
    prefs().edit().putBoolean("task_0", true).commit();
    // The first rollover has no earlier day to score, so it awards nothing and clears the ticks.
    activity.rollActivityDay("2024-05-01");
    assertEquals("first run awards nothing", 0, prefs().getInt("care_points", -1)); assertFalse(prefs().getBoolean("task_0", true));
    // Two enabled ticks plus a tick on switched-off task 5.
    prefs().edit().putBoolean("task_0", true).putBoolean("task_1", true).putBoolean("task_enabled_5", false).putBoolean("task_5", true).commit();
    // Rolling to the same day changes nothing and keeps the ticks.
    activity.rollActivityDay("2024-05-01");
    assertEquals("same day", 0, prefs().getInt("care_points", -1)); assertTrue(prefs().getBoolean("task_0", false));
    // A new day credits 2 × 10 and ignores the disabled task.
    activity.rollActivityDay("2024-05-02");
    assertEquals("switched-off activity not counted", 20, prefs().getInt("care_points", -1));
    prefs().edit().putBoolean("accountability_enabled", true).putInt("care_points", 100).putBoolean("task_0", true).commit();
    activity.rollActivityDay("2024-05-03");
    assertEquals("+10, 8 missed capped at 25", 85, prefs().getInt("care_points", -1));
    // With no ticks left, 10 − 25 would go negative, so the total stops at 0.
    prefs().edit().putInt("care_points", 10).commit();
    activity.rollActivityDay("2024-05-04");
    assertEquals("never below zero", 0, prefs().getInt("care_points", -1));
  }

  @Test public void foodEstimate_feetAndInchesAndRoundingTo50() {
    start(); tap("Plan"); tap("Food diary");
    // The first pass uses 8 feet and is refused; the second uses 5 feet and is saved.
    for (String feet : new String[]{"8", "5"}) {
      tap("Set up food profile"); pick(0, 1);
      // The feet field is set by position because it is the third text field of the dialog.
      type("Age", "40"); view(dialog(), EditText.class, 2).setText(feet); type("Inches", "7"); type("Weight in kg", "70"); pick(1, 1); pick(2, 3);
      tap("Save estimate");
    }
    assertEquals("Enter a valid height in cm or feet and inches.", toast());
    // 5 ft 7 in = 170.18 cm; male, 70 kg, 40, very active: 1568.6 × 1.725 = 2705.9, rounded to 2700.
    assertEquals(170.18f, prefs().getFloat("food_height", 0), 0.01f); assertEquals(2700, prefs().getInt("food_target", 0));
  }

  long remindAt(long due) {
    // Stores the due time as task 4's HH:mm in the default zone, dropping seconds.
    prefs().edit().putString("task_time_4", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(due))).commit();
    // Schedules directly and returns the trigger time of the next alarm.
    TaskAlarmReceiver.schedule(app(), 4, false, 0, false);
    return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
  }

  @Test public void reminderTime_tenMinutesEarlyTomorrowOnceDueOrInTwoSeconds() {
    // A zone where it is now about noon keeps the hour either side on today's clock.
    TimeZone zone = TimeZone.getDefault();
    // The offset is 12 minus the current UTC hour; at 09:xx UTC that is GMT+3, making local time
    // about noon.
    TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", 12 - LocalTime.now(java.time.ZoneOffset.UTC).getHour())));
    try {
      // Due in an hour: the reminder comes 10 minutes before, about 50 minutes from now, less the
      // seconds lost to HH:mm.
      long now = System.currentTimeMillis(), at = remindAt(now + 60 * MIN);
      assertTrue(at > now + 49 * MIN && at <= now + 50 * MIN);
      // Due an hour ago: tomorrow, 10 minutes before the due time, about 24 h − 70 min.
      at = remindAt(now - 60 * MIN);
      assertTrue(at > now + 24 * 60 * MIN - 71 * MIN && at <= now + 24 * 60 * MIN - 70 * MIN);
      // Due in 5 minutes leaves less than the 10-minute lead, so the reminder fires in two
      // seconds.
      assertEquals(now + 2000, remindAt(now + 5 * MIN), 1000);
      new TaskAlarmReceiver().onReceive(app(), new Intent().putExtra("task_id", 4));
      assertTrue("a reminder just sent waits for tomorrow", alarm(4).triggerAtTime > now + 23 * 60 * MIN);
    } finally { TimeZone.setDefault(zone); }
  }

  @Test public void receiver_skipsATaskDoneTodayAndRemindsATickFromAnEarlierDay() {
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    // A task already ticked today gets no notification and no further alarm.
    prefs().edit().putString("task_day", today).putBoolean("task_4", true).commit();
    new TaskAlarmReceiver().onReceive(app(), new Intent().putExtra("task_id", 4));
    assertNull(notification(7004)); assertNull(alarm(4));
    // A tick from an earlier day does not stop the reminder, and the receiver leaves the tick and
    // the day for the app to settle.
    prefs().edit().putString("task_day", "2000-01-01").commit();
    new TaskAlarmReceiver().onReceive(app(), new Intent().putExtra("task_id", 4));
    assertEquals("5-minute daily movement starts soon", title(notification(7004))); assertNotNull(alarm(4));
    assertTrue("the app settles the day", prefs().getBoolean("task_4", false)); assertEquals("2000-01-01", prefs().getString("task_day", null));
  }

  @Test public void reminderBeforeTheAppOnANewDay_stillCreditsYesterdayAndRestartsTheSteps() {
    Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(steps); grant(ACTIVITY_RECOGNITION);
    openActivities();
    for (String t : new String[]{"Morning light", "Hobby time", "Plant care"}) view(card(t), CheckBox.class, 0).performClick();
    // 1000 is the baseline, so 4200 counts 3200 steps, past the 3000 goal, ticking task 12.
    for (float total : new float[]{1000, 4200}) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(steps).setValues(new float[]{total}).build());
    assertTrue(shows("3200 / 3000 steps") && prefs().getBoolean("task_12", false));
    sensors.unregisterListener(activity); // the app is left, as onPause does
    prefs().edit().putString("task_day", "2000-01-01").commit();
    // A reminder arrives on a new day before the app is opened.
    new TaskAlarmReceiver().onReceive(app(), new Intent().putExtra("task_id", 1));
    openActivities();
    // Opening the app rolls the day, clearing the walk and restarting the step count.
    assertTrue(shows("0 / 3000 steps") && !prefs().getBoolean("task_12", false));
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(steps).setValues(new float[]{4500}).build());
    // The next reading becomes the new baseline, so steps stay at 0, while yesterday's four ticks
    // earned 4 × 10 = 40 points.
    assertTrue(shows("0 of 13 completed") && shows("40 points · completed activity +10") && shows("0 / 3000 steps"));
  }
}
