package com.ralrerel.stillpoint;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Arrays;
import java.util.List;

/**
 * Hard Detox: while a strong session runs, any other app's window brings the focus screen back.
 * It reads only the package name of the window that became active.
 */
public class DetoxAccessibilityService extends AccessibilityService {
  static final List<String> ESSENTIAL = Arrays.asList("com.android.dialer", "com.google.android.dialer", "com.android.server.telecom", "com.android.phone", "com.android.mms", "com.google.android.apps.messaging", "com.android.settings", "com.android.systemui");

  /** True when Android's enabled accessibility services include this one. */
  public static boolean isEnabled(Context c) {
    String on = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    ComponentName me = new ComponentName(c, DetoxAccessibilityService.class);
    if (on != null) for (String s : on.split(":")) if (me.equals(ComponentName.unflattenFromString(s))) return true;
    return false;
  }

  /** Stillpoint, calls, messages, Settings, the system UI and the keyboard stay open during Hard Detox. */
  static boolean allowed(Context c, String pkg) {
    String keyboard = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    return pkg.equals(c.getPackageName()) || ESSENTIAL.contains(pkg) || pkg.equals(((TelecomManager) c.getSystemService(TELECOM_SERVICE)).getDefaultDialerPackage())
        || pkg.equals(Telephony.Sms.getDefaultSmsPackage(c)) || keyboard != null && keyboard.startsWith(pkg + "/");
  }

  @Override protected void onServiceConnected() {
    // Switched on during the five-minute setup window: return to Stillpoint, whose onResume starts
    // the pending Hard Detox.
    if (getSharedPreferences("stillpoint_native", MODE_PRIVATE).getLong("detox_strong_setup_until", 0) > System.currentTimeMillis())
      startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    SharedPreferences p = getSharedPreferences("stillpoint_native", MODE_PRIVATE);
    if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) return;
    if (p.getBoolean("detox_active", false) && p.getLong("detox_until", 0) > System.currentTimeMillis() && "strong".equals(p.getString("detox_protection_mode", "focus"))
        && !p.getBoolean("detox_essential_session", false) && !allowed(this, event.getPackageName().toString()))
      startActivity(new Intent(this, DetoxBlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  @Override public void onInterrupt() {}
}
