/*
 * Schedules, fires and shows one reminder notification per activity id. schedule works out when
 * the alarm fires, from a stored "task_time_<id>" or a built-in default, and sets a one-shot alarm
 * whose PendingIntent is keyed by the id. When the alarm fires, onReceive skips activities already
 * ticked today. Otherwise it shows the notification through notifyNow and re-arms the alarm for
 * the next occurrence. Ids below the built-in list use TITLES and NOTES, and higher ids read
 * custom text from preferences.
 */
package com.ralrerel.stillpoint;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TaskAlarmReceiver extends BroadcastReceiver {
  /**
   * TITLES and NOTES run in parallel, indexed by task id, with 13 entries each that match the 13
   * default times in schedule.
   */
  public static final String[] TITLES = {"Morning light", "Water and breakfast", "One-minute breathing", "Short mindful walk", "5-minute daily movement", "Connect with someone safe", "Hobby time", "Leisure and play", "Cook one simple meal", "Plant care", "Evening diary", "Sleep wind-down", "Daily step walk"};
  public static final String[] NOTES = {"Sit near daylight or step outside.", "Give your body a gentle start.", "Practice while calm so it feels familiar.", "Move comfortably for 5–10 minutes.", "A short random exercise suited to today.", "A message or short conversation counts.", "Twice or three times a week is enough.", "Choose pleasant, low-pressure rest.", "One Indian cooking task each week.", "Observe, water if needed, and photograph growth.", "Put down one feeling and one small win.", "Dim screens and prepare for rest.", "Walk toward your personal step goal; shorter movement still counts."};

  static PendingIntent pending(Context c, int id) {
    // The request code 5000+id keeps each task's alarm separate, because extras do not count when
    // PendingIntents are matched. FLAG_UPDATE_CURRENT replaces only that task's alarm, and cancel
    // rebuilds the same intent to find it.
    return PendingIntent.getBroadcast(c, 5000 + id, new Intent(c, TaskAlarmReceiver.class).putExtra("task_id", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static String title(Context c, int id) {
    // Ids past the built-in list fall back to user-defined titles stored per id.
    return id < TITLES.length ? TITLES[id] : c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE).getString("custom_task_title_" + id, "Personal activity");
  }

  static String note(Context c, int id) {
    return id < NOTES.length ? NOTES[id] : c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE).getString("custom_task_note_" + id, "Part of your personal routine.");
  }

  /**
   * manual postpones by minutes from now. reminded tells the routine that today's reminder was
   * just sent, so it must not fire again today.
   */
  public static void schedule(Context c, int id, boolean manual, int minutes, boolean reminded) {
    Calendar alarm = Calendar.getInstance();
    // A manual postpone fires a set number of minutes from now and ignores stored times.
    if (manual) alarm.add(Calendar.MINUTE, minutes);
    else {
      String[] defaults = {"08:00", "08:30", "11:00", "16:30", "10:00", "18:30", "17:30", "19:30", "12:30", "09:30", "20:30", "22:00", "18:00"};
      // The stored value is expected as "HH:mm", and both parts are parsed as integers. Custom ids
      // without a stored time use 18:00.
      String stored = c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE).getString("task_time_" + id, id < defaults.length ? defaults[id] : "18:00");
      String[] parts = stored.split(":");
      // due is today at the activity time; it moves to tomorrow only in the second branch below.
      Calendar due = Calendar.getInstance();
      due.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
      due.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
      due.set(Calendar.SECOND, 0);
      due.set(Calendar.MILLISECOND, 0);
      // Remind ten minutes before the activity is due.
      alarm.setTimeInMillis(due.getTimeInMillis() - 10 * 60000L);
      long now = System.currentTimeMillis();
      // For example, if the task is due at 08:00: at 07:55 the 07:50 alarm has passed, so it fires
      // in 2 seconds, unless that reminder has just been sent. Then, as at 08:05, it moves to 07:50
      // tomorrow.
      if (!reminded && alarm.getTimeInMillis() <= now && due.getTimeInMillis() > now) {
        alarm.setTimeInMillis(now + 2_000);
      } else if (alarm.getTimeInMillis() <= now) {
        // Adding a day also rolls the month and year, so the alarm is again set ten minutes before
        // the next day's due time.
        due.add(Calendar.DAY_OF_YEAR, 1);
        alarm.setTimeInMillis(due.getTimeInMillis() - 10 * 60000L);
      }
    }
    ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pending(c, id));
  }

  public static void cancel(Context c, int id) {
    ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pending(c, id));
  }

  @Override public void onReceive(Context c, Intent intent) {
    // A missing extra falls back to task 0.
    int id = intent.getIntExtra("task_id", 0);
    SharedPreferences p = c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    // Uses the device time zone, and must match the format in which task_day is stored.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    // Tasks already done today get neither a notification nor a reschedule. A tick counts only
    // while task_day is today: MainActivity.rollActivityDay settles earlier days. setAndAllowWhileIdle
    // fires once, so the next day's alarm is only set here, and reminders default to on.
    if (!today.equals(p.getString("task_day", "")) || !p.getBoolean("task_" + id, false)) {
      notifyNow(c, id, false);
      // Passing reminded=true keeps the alarm from jumping to two seconds away and sends it on to
      // the next day.
      if (p.getBoolean("task_remind_" + id, true)) schedule(c, id, false, 0, true);
    }
  }

  /**
   * testing shows fixed text under id 7999 instead of the task's own reminder.
   */
  public static void notifyNow(Context c, int id, boolean testing) {
    NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists does nothing, so this can run on every
      // notification. The id must match the builder's channel id below.
      NotificationChannel channel = new NotificationChannel("gentle_activity_reminders", "Gentle activity reminders", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Timed Stillpoint wellbeing activity reminders");
      channel.enableVibration(true);
      manager.createNotificationChannel(channel);
    }
    Intent open = new Intent(c, MainActivity.class).putExtra("stillpoint_destination", "open_activity").putExtra("task_id", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code 7000+id gives each task its own tap intent carrying its task_id.
    PendingIntent tap = PendingIntent.getActivity(c, 7000 + id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, "gentle_activity_reminders") : new Notification.Builder(c);
    b.setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentTitle(testing ? "Stillpoint notifications are working" : title(c, id) + " starts soon")
        .setContentText(testing ? "Tap to open Today’s activities." : note(c, id))
        .setContentIntent(tap)
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setPriority(Notification.PRIORITY_HIGH)
        .setDefaults(Notification.DEFAULT_ALL);
    // Using 7000+id as the notification id means a new reminder replaces the previous one for the
    // same task.
    manager.notify(testing ? 7999 : 7000 + id, b.build());
  }
}
