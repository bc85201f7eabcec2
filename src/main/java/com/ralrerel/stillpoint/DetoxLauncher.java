package com.ralrerel.stillpoint;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/** Detox alarms: "start" begins a scheduled session, "restore" ends the running one. */
public class DetoxLauncher extends BroadcastReceiver {
  static PendingIntent pending(Context c, String kind) {
    // One alarm per kind: scheduling again replaces the earlier alarm of that kind.
    return PendingIntent.getBroadcast(c, "start".equals(kind) ? 6100 : 6101, new Intent(c, DetoxLauncher.class).setAction(kind), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void schedule(Context c, String kind, long at) {
    ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c, kind));
  }

  public static void scheduleStart(Context c, long at) { schedule(c, "start", at); }

  public static void scheduleRestore(Context c, long at) { schedule(c, "restore", at); }

  /** Hides or shows the launcher entry (the activity-alias), leaving the app running. */
  public static void setHidden(Context c, boolean hidden) {
    c.getPackageManager().setComponentEnabledSetting(new ComponentName(c, "com.ralrerel.stillpoint.Launcher"), hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }

  @Override public void onReceive(Context c, Intent intent) {
    SharedPreferences p = c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    if ("restore".equals(intent.getAction())) {
      p.edit().putBoolean("detox_reward_pending", true).putBoolean("detox_active", false).putBoolean("detox_scheduled", false).apply();
      setHidden(c, false);
      return;
    }
    // A start whose schedule was replaced by a started or cancelled session does nothing.
    if (!p.getBoolean("detox_scheduled", false) || p.getLong("detox_until", 0) <= System.currentTimeMillis()) return;
    p.edit().putBoolean("detox_active", true).putBoolean("detox_essential_session", false).apply();
    // Hard Detox needs no notification: the accessibility service brings the focus screen back.
    if (!"focus".equals(p.getString("detox_protection_mode", "focus"))) return;
    NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(new NotificationChannel("detox_sessions", "Detox sessions", NotificationManager.IMPORTANCE_HIGH));
    PendingIntent tap = PendingIntent.getActivity(c, 6102, new Intent(c, DetoxBlockActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    manager.notify(6100, new Notification.Builder(c, "detox_sessions").setSmallIcon(android.R.drawable.ic_lock_idle_lock)
        .setContentTitle(p.getString("detox_mode", "Custom focus") + " has begun").setContentText("Tap to open the focus screen.")
        .setContentIntent(tap).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).build());
  }
}
