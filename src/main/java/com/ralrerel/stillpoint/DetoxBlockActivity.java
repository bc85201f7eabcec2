package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Focus screen of a running detox. Soft Detox pins it (screen pinning); the phone and messages
 * stay available. It unpins and closes once the session is off or its end has passed.
 */
public class DetoxBlockActivity extends Activity {
  SharedPreferences prefs;
  final Handler tick = new Handler(Looper.getMainLooper());
  final Runnable check = new Runnable() { @Override public void run() { if (running()) tick.postDelayed(this, 30_000); else { stopLockTask(); finish(); } } };

  boolean running() { return prefs.getBoolean("detox_active", false) && prefs.getLong("detox_until", 0) > System.currentTimeMillis(); }

  @Override protected void onCreate(Bundle state) { super.onCreate(state); prefs = getSharedPreferences("stillpoint_native", MODE_PRIVATE); }

  @Override protected void onResume() {
    super.onResume();
    check.run(); if (!running()) return;
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setBackgroundColor(MainActivity.FOREST);
    int pad = dp(28); root.setPadding(pad, pad, pad, pad);
    TextView title = text(prefs.getString("detox_mode", "Focus now"), 28, MainActivity.WHITE); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(title);
    root.addView(text("Calls and messages stay available until " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(prefs.getLong("detox_until", 0))), 16, MainActivity.MINT));
    root.addView(button("☏  Phone", new Intent(Intent.ACTION_DIAL)));
    root.addView(button("✉  Messages", Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING)));
    setContentView(root);
    // Soft Detox pins the screen, asking only when it is not pinned yet (each call prompts again).
    if ("focus".equals(prefs.getString("detox_protection_mode", "focus")) && ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) startLockTask();
  }

  @Override protected void onPause() { super.onPause(); tick.removeCallbacks(check); }

  /** Back never leaves a running session; once it has ended the screen closes itself. */
  @Override public void onBackPressed() { check.run(); }

  /** Request 700 returns from the phone or messages: the essential session ends and onResume pins again. */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { if (requestCode == 700) prefs.edit().putBoolean("detox_essential_session", false).apply(); }

  TextView text(String s, int size, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setGravity(Gravity.CENTER); t.setPadding(0, dp(8), 0, dp(8)); return t; }

  Button button(String label, Intent open) {
    Button b = new Button(this); b.setAllCaps(false); b.setText(label); b.setTextSize(17); b.setTextColor(MainActivity.WHITE); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setMinHeight(dp(58));
    GradientDrawable bg = new GradientDrawable(); bg.setColor(MainActivity.GREEN); bg.setCornerRadius(dp(20)); b.setBackground(bg);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(14); b.setLayoutParams(lp);
    // The pin is released while the essential app is open, since a pinned screen cannot leave the app.
    b.setOnClickListener(v -> {
      prefs.edit().putBoolean("detox_essential_session", true).apply(); stopLockTask();
      try { startActivityForResult(open, 700); }
      catch (Exception e) { prefs.edit().putBoolean("detox_essential_session", false).apply(); Toast.makeText(this, "No app is available for this.", Toast.LENGTH_LONG).show(); }
    });
    return b;
  }

  int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
