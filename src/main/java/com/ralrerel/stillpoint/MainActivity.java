package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Single-activity app shell. Every screen is rebuilt into the shared content area, and the bottom
 * nav is redrawn on each reset.
 */
public class MainActivity extends Activity implements SensorEventListener {
    // Fixed UI palette.
    static final int WHITE = 0xffffffff;
    static final int FOREST = 0xff153d34;
    static final int GREEN = 0xff2c6a59;
    static final int CREAM = 0xfff5f6ef;
    static final int MINT = 0xffe0efe0;
    static final int INK = 0xff18332d;
    static final int MUTED = 0xff667971;

    SharedPreferences prefs; SensorManager sensorManager; Sensor stepSensor; TextView stepProgress; TextView topBack;
    TextToSpeech calmVoice; Dialog activeCoachDialog; PlayBillingManager playBilling;
    LinearLayout root, content, nav; ScrollView shellScroll;
    /**
     * pendingNotificationTask and pendingCalmBefore use -1 to mean nothing is pending.
     */
    String current = "Today"; String visibleScreen = "home"; boolean waitingForAccessibilityResult = false; int pendingNotificationTask = -1; int pendingCalmBefore = -1;
    /**
     * tabs and icons are parallel arrays and must keep the same length and order. Tab labels
     * double as section keys in open().
     */
    final String[] tabs = {"Today", "Plan", "Calm", "Journal", "More"}; final String[] icons = {"⌂", "✓", "◎", "✎", "•••"};
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); prefs = getSharedPreferences("stillpoint_native", MODE_PRIVATE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        calmVoice = new TextToSpeech(this, status -> { if (status == TextToSpeech.SUCCESS) applyVoiceLanguage(); });
        DetoxLauncher.setHidden(this, false);
        buildShell(); routeIntent(getIntent());
        // The flag is cleared before the reward is claimed, so a crash or re-entry during
        // claimReward cannot grant the same detox reward twice.
        if (prefs.getBoolean("detox_reward_pending", false)) {
            prefs.edit().putBoolean("detox_reward_pending", false).apply();
            claimReward("detox", "completed_detox");
        }
        // Onboarding is not shown when a notification opened the tasks screen directly.
        if (!prefs.getBoolean("onboarding_complete", false) && !"tasks".equals(visibleScreen)) new Handler(Looper.getMainLooper()).postDelayed(() -> showRecoveryOnboarding(), 500);
    }
    /**
     * setIntent keeps getIntent() current for this delivery. An open coach dialog is closed so it
     * does not sit over the newly routed screen.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (activeCoachDialog != null && activeCoachDialog.isShowing()) activeCoachDialog.dismiss(); routeIntent(intent); }
    /**
     * The listener is only registered when the sensor exists and permission is held. onPause
     * always unregisters it, so registrations stay balanced.
     */
    @Override protected void onResume() { super.onResume(); if (stepSensor != null && hasStepPermission()) sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Continue a pending Hard Detox first; otherwise refresh an open detox screen.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!resumePendingStrongDetox()) {
                if ("detox-night".equals(visibleScreen)) showDetox(); else if ("detox-hub".equals(visibleScreen)) showDetoxHub();
            }
        }, 250);
    }
    /**
     * Returns true whenever a pending action is stored and the accessibility service is enabled,
     * even if the action string matches none of the three branches. The integer defaults apply
     * only when a key is missing.
     */
    boolean resumePendingStrongDetox() {
        String action = prefs.getString("detox_pending_action", "");
        if (action.isEmpty() || !DetoxAccessibilityService.isEnabled(this)) return false;
        if ("night".equals(action)) startNightDetox(prefs.getInt("detox_pending_hour", 7), "strong");
        else if ("custom".equals(action)) saveCustomDetox(prefs.getInt("detox_pending_from", 28), prefs.getInt("detox_pending_to", 36), "strong");
        else if ("duration".equals(action)) startImmediateDetox(prefs.getInt("detox_pending_minutes", 30), "strong");
        return true;
    }
    @Override protected void onPause() { super.onPause(); if (sensorManager != null) sensorManager.unregisterListener(this); }
    @Override protected void onDestroy() { if (playBilling != null) playBilling.close(); if (calmVoice != null) { calmVoice.stop(); calmVoice.shutdown(); } super.onDestroy(); }
    @Override protected void onStop() {
        super.onStop();
        long now = System.currentTimeMillis();
        // Sync runs only when signed in, and at most once per 60 000 ms. The attempt time is saved
        // before syncing, so a failed sync still delays the next try.
        if (!ServerApi.signedIn(this) || now - prefs.getLong("sync_last_attempt", 0L) <= 60000) return;
        prefs.edit().putLong("sync_last_attempt", now).apply();
        SyncManager.syncEnabled(this, result -> {});
    }
    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75,
     * which truncates to 26 px.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Order matters: longer phrases must be replaced before the bare "Trusted-person PIN".
     * Otherwise "Trusted-person PIN is ready" would become "Google Authenticator code is ready"
     * instead of "... is paired".
     */
    String uiCopy(String value) {
        return value.replace("Trusted-person PIN is ready", "Google Authenticator is paired")
                .replace("Trusted-person PIN is not set", "Google Authenticator is not paired")
                .replace("Trusted-person PIN ready", "Google Authenticator paired")
                .replace("Trusted-person PIN required", "Google Authenticator pairing required")
                .replace("Trusted person changes PIN", "Re-pair Google Authenticator")
                .replace("Trusted person sets PIN", "Pair Google Authenticator")
                .replace("Change trusted PIN", "Re-pair Google Authenticator")
                .replace("Set trusted PIN", "Pair Google Authenticator")
                .replace("Trusted-person PIN", "Google Authenticator code")
                .replace("trusted-person PIN", "Google Authenticator code")
                .replace("Ask your trusted person to enter and remember the PIN privately. Stillpoint stores only a salted hash; nothing is sent through WhatsApp or copied to the clipboard.",
                        "Pair once by letting your trusted person scan the QR with Google Authenticator. Stillpoint encrypts the pairing secret in Android Keystore; nothing is sent through WhatsApp or copied to the clipboard.");
    }

    /**
     * All label text passes through uiCopy, so wording substitutions apply everywhere text() is
     * used.
     */
    TextView text(String s, int size, int color) {
        TextView t = new TextView(this);
        t.setText(uiCopy(s)); t.setTextSize(size); t.setTextColor(color);
        t.setFontFeatureSettings("kern"); return t;
    }
    GradientDrawable bg(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    void pad(View v, int amount) { v.setPadding(dp(amount),dp(amount),dp(amount),dp(amount)); }
    /**
     * Vertical spacer only. The width of 1 px is just a placeholder inside a vertical layout.
     */
    Space gap(int h) { Space s = new Space(this); s.setLayoutParams(new LinearLayout.LayoutParams(1,dp(h))); return s; }
    TextView heading(String s) { TextView t = text(s, 30, INK); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setLineSpacing(0, .94f); return t; }
    TextView eyebrow(String s) { TextView t = text(s.toUpperCase(), 11, MUTED); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setLetterSpacing(.16f); return t; }
    /**
     * Button text is also rewritten by uiCopy.
     */
    Button button(String s, int color) { Button b = new Button(this); b.setAllCaps(false); b.setText(uiCopy(s)); b.setTextSize(16); b.setTextColor(WHITE); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setBackground(bg(color,20)); b.setMinHeight(dp(58)); return b; }

    void buildShell() {
        getWindow().setStatusBarColor(FOREST); getWindow().setNavigationBarColor(CREAM);
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(CREAM);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(18),dp(10),dp(12),dp(10)); top.setBackgroundColor(FOREST);
        topBack=text("‹", 32, WHITE); topBack.setGravity(Gravity.CENTER); topBack.setVisibility(View.GONE); topBack.setContentDescription("Back"); topBack.setOnClickListener(v->backToSection()); top.addView(topBack,new LinearLayout.LayoutParams(dp(42),dp(46)));
        TextView logo=text("✦  Stillpoint",19,WHITE); logo.setGravity(Gravity.CENTER_VERTICAL); logo.setTypeface(Typeface.DEFAULT,Typeface.BOLD); top.addView(logo,new LinearLayout.LayoutParams(0,dp(46),1));
        TextView urgent=text("Urgent help",12,WHITE); urgent.setGravity(Gravity.CENTER); urgent.setTypeface(Typeface.DEFAULT,Typeface.BOLD); urgent.setBackground(bg(0xffb44d46,18)); urgent.setOnClickListener(v->urgent()); top.addView(urgent,new LinearLayout.LayoutParams(dp(94),dp(40)));
        // Keep the top bar clear of the status bar inset.
        top.setOnApplyWindowInsetsListener((v,insets)->{ int inset=Build.VERSION.SDK_INT>=30 ? insets.getInsets(WindowInsets.Type.statusBars()).top : insets.getSystemWindowInsetTop(); v.setPadding(dp(18),inset+dp(7),dp(12),dp(9)); return insets; });
        root.addView(top);
        shellScroll=new ScrollView(this); shellScroll.setFillViewport(true);
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(18),dp(24),dp(18),dp(28)); shellScroll.addView(content);
        root.addView(shellScroll,new LinearLayout.LayoutParams(-1,0,1));
        nav=new LinearLayout(this);
        nav.setPadding(dp(6),dp(5),dp(6),dp(7));
        nav.setBackgroundColor(WHITE);
        // The nav grows by the gesture or navigation-bar inset. For example, with a 48 px inset at
        // density 3, the height is 204 + 48 = 252 px. The bottom padding is never less than 7 dp.
        nav.setOnApplyWindowInsetsListener((v,insets)->{
            int bottom=Build.VERSION.SDK_INT>=30 ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom : insets.getSystemWindowInsetBottom();
            v.setPadding(dp(6),dp(5),dp(6),Math.max(dp(7),bottom));
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = dp(68)+bottom;
            v.requestLayout();
            return insets;
        });
        // 76 dp is only the height until the first insets pass replaces it.
        root.addView(nav,new LinearLayout.LayoutParams(-1, dp(76)));
        setContentView(root);
        // Apply the selected theme colour to the whole shell.
        int[] shellColors = {0xfff5f6ef, 0xfff6f2fc, 0xfffff7eb, 0xffe2ece9};
        // The theme pref must be in 0–3, or the array index fails. Entry 0 matches CREAM, and this
        // overrides the colour set earlier.
        root.setBackgroundColor(shellColors[prefs.getInt("theme",0)]);
        // Requested after setContentView so both inset listeners run once the views are attached.
        root.requestApplyInsets();
    }

    void drawNav() {
        nav.removeAllViews();
        for (int i=0;i<tabs.length;i++) {
            String tab=tabs[i]; LinearLayout item=new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
            // A colour of 0 is fully transparent, so only the selected tab shows a pill.
            item.setBackground(bg(current.equals(tab)?FOREST:0,18));
            TextView ic=text(icons[i],20,current.equals(tab)?WHITE:MUTED); ic.setGravity(Gravity.CENTER); TextView lb=text(tab,10,current.equals(tab)?WHITE:MUTED); lb.setGravity(Gravity.CENTER); lb.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
            item.addView(ic); item.addView(lb); item.setOnClickListener(v->open(tab)); nav.addView(item,new LinearLayout.LayoutParams(0,-1,1));
        }
    }
    /**
     * Any unrecognised section name falls through to More.
     */
    void open(String section) { current=section; if(section.equals("Today"))showHome(); else if(section.equals("Plan"))showPlan(); else if(section.equals("Calm"))showCalm(); else if(section.equals("Journal"))showJournal(); else showMore(); }
    // The activities screen keeps the visibleScreen value set by its caller.
    void reset(String eyebrow,String title,String subtitle) { content.removeAllViews(); if(title.equals("Night mobile detox")) visibleScreen="detox-night"; else if(title.equals("Mobile detox")) visibleScreen="detox-hub"; else if(!title.equals("Today’s activities")) visibleScreen="other"; boolean isTop=title.equals("How are you feeling?")||title.equals("Your daily plan")||title.equals("Calm toolkit")||title.equals("Journal")||title.equals("More"); topBack.setVisibility(isTop?View.GONE:View.VISIBLE); content.addView(eyebrow(eyebrow)); content.addView(gap(7)); content.addView(heading(title)); TextView p=text(subtitle,15,MUTED); p.setLineSpacing(0,1.25f); content.addView(gap(8)); content.addView(p); content.addView(gap(22)); drawNav(); shellScroll.scrollTo(0,0); }
    /**
     * Billing is closed when leaving a sub-screen. The scroll is posted so it runs after the
     * rebuilt section is laid out.
     */
    void backToSection(){ if(playBilling!=null){playBilling.close();playBilling=null;} open(current); shellScroll.post(()->shellScroll.scrollTo(0,0)); }
    /**
     * System back mirrors the top-bar arrow. Only top-level screens fall through to the default
     * behaviour.
     */
    @Override public void onBackPressed(){ if(topBack!=null&&topBack.getVisibility()==View.VISIBLE){backToSection();return;} super.onBackPressed(); }
    /**
     * The destination extra is removed after routing, so routing the same Intent object again goes
     * to home instead of reopening tasks. A missing task_id becomes -1.
     */
    void routeIntent(Intent intent){ if(intent!=null&&"open_activity".equals(intent.getStringExtra("stillpoint_destination"))){pendingNotificationTask=intent.getIntExtra("task_id",-1);current="Plan";visibleScreen="tasks";showTasks();intent.removeExtra("stillpoint_destination");return;} visibleScreen="home"; showHome(); }

    LinearLayout card(int color) { LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); pad(c,18); c.setBackground(bg(color,24)); return c; }
    /**
     * The first tap on the card titled "Mobile detox" shows the disclosure instead of opening the
     * screen. After acceptance, the listener runs immediately.
     */
    LinearLayout menuCard(String icon,String title,String subtitle,int color,View.OnClickListener listener){ LinearLayout c=card(color); c.setOnClickListener(v->{ if(title.equals("Mobile detox")&&!prefs.getBoolean("detox_accessibility_disclosure",false)){showDetoxDisclosure(listener);return;} listener.onClick(v); }); c.addView(text(icon,25,GREEN)); TextView t=text(title,19,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(0,dp(13),0,dp(5)); c.addView(t); TextView p=text(subtitle,13,MUTED); p.setLineSpacing(0,1.2f); c.addView(p); return c; }
    /**
     * The accepted action is invoked with a null View, so listeners passed here must not use their
     * argument.
     */
    void showDetoxDisclosure(View.OnClickListener acceptedAction){ new android.app.AlertDialog.Builder(this).setTitle("How Mobile Detox works").setMessage("Soft Detox uses Android's standard focus screen. Hard Detox is optional and requires Android Accessibility Service so Stillpoint can notice when another app becomes active during a user-started Detox session. You choose the mode before every session.").setNegativeButton("Not now", null).setPositiveButton("Continue", (d,w)->{ prefs.edit().putBoolean("detox_accessibility_disclosure",true).apply(); acceptedAction.onClick(null); }).show(); }
    /**
     * Consent is versioned. Any stored version of 1 or higher skips the dialog, and Cancel runs
     * nothing.
     */
    void requestDetoxAccessibilityConsent(Runnable action){ if(prefs.getInt("detox_accessibility_consent_version",0)>=1){action.run();return;} new android.app.AlertDialog.Builder(this).setTitle("Accessibility permission for Hard Detox").setMessage("Stillpoint uses Android Accessibility Service only for the optional Hard Detox feature. While a Hard Detox setup, scheduled wait, or active session is running, it detects when another app becomes active so it can return you to the Detox focus screen.\n\nStillpoint does not read or collect screen content, typed text, passwords, messages, or financial information. It does not use this access for advertising, analytics, or account management. Calls, messages, emergency access, Android Settings, and Stillpoint remain available.\n\nThis permission is optional. You can choose Soft Detox instead, and you can disable Stillpoint in Android Accessibility settings at any time.").setNegativeButton("Cancel",null).setPositiveButton("I understand and continue", (d,w)->{ prefs.edit().putInt("detox_accessibility_consent_version",1).apply(); action.run(); }).setCancelable(true).show(); }
    void openDetoxAccessibilitySettings(){ Toast.makeText(this,"Enable Stillpoint, then return to continue Hard Detox.",Toast.LENGTH_LONG).show(); startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
    void addMenuGrid(LinearLayout parent, LinearLayout left, LinearLayout right){ LinearLayout row=new LinearLayout(this); row.addView(left,new LinearLayout.LayoutParams(0,dp(176),1)); row.addView(gapView(10)); row.addView(right,new LinearLayout.LayoutParams(0,dp(176),1)); parent.addView(row); parent.addView(gap(10)); }
    void showHome() { reset("A calm place in your pocket","How are you feeling?","No need to explain everything. Choose the smallest helpful next step."); LinearLayout hero=card(FOREST); TextView h=text("Would some support help right now?",23,WHITE); h.setTypeface(Typeface.DEFAULT,Typeface.BOLD); hero.addView(h); TextView p=text("Try an optional breathing or grounding exercise, choose another kind of support, or stop at any time.",14,0xffcaded6); p.setPadding(0,dp(7),0,dp(14)); hero.addView(p); Button hb=button("Explore support options  →",0xff4e8975); hb.setOnClickListener(v->startCalmMeNow()); hero.addView(hb); content.addView(hero); content.addView(gap(14)); LinearLayout row=new LinearLayout(this); LinearLayout breath=miniCard("5\u20134\u20133\u20132\u20131","Grounding","◎"); breath.setOnClickListener(v->grounding()); LinearLayout plant=miniCard("60 seconds","Check-in","✦"); plant.setOnClickListener(v->quickCheck()); row.addView(breath,new LinearLayout.LayoutParams(0,dp(155),1)); row.addView(gapView(12)); row.addView(plant,new LinearLayout.LayoutParams(0,dp(155),1)); content.addView(row); content.addView(gap(22)); content.addView(eyebrow("Today’s gentle focus")); content.addView(gap(10)); LinearLayout focus=card(WHITE); focus.addView(text("☀  Take five minutes outside",18,INK)); TextView fp=text("Light, air and a little movement. That is enough.",14,MUTED); fp.setPadding(0,dp(7),0,0); focus.addView(fp); content.addView(focus); }
    void showPlan() { reset("Build a gentle rhythm","Your daily plan","Support your body and mind with small actions that fit real life."); addMenuGrid(content,menuCard("✓","Activities","Daily movement, hobbies, leisure, cooking and rewards.",WHITE,v->showTasks()),menuCard("♨","Food diary","Morning-to-evening meals and approximate calories.",0xfffff8ec,v->showFood())); addMenuGrid(content,menuCard("♧","Plant care","Photograph growth and build a caring routine.",MINT,v->showPlant()),menuCard("◫","Weekly cooking","Choose a simple Indian vegetarian or non-vegetarian task.",WHITE,v->showCooking())); }
    /**
     * The breathing card sits on dark FOREST, so its icon (child 0) is tinted mint and its other
     * text white.
     */
    void showCalm() { reset("Tools for difficult moments","Calm toolkit","Choose one tool. Voice, sound and vibration mean you do not need to watch the screen."); LinearLayout start=menuCard("◎","Breathing reset","One tone inhale, two hold, three for a longer exhale.",FOREST,v->startBreathing()); for(int i=0;i<start.getChildCount();i++) if(start.getChildAt(i) instanceof TextView) ((TextView)start.getChildAt(i)).setTextColor(i==0?0xff9dd1bf:WHITE); content.addView(start); content.addView(gap(10)); addMenuGrid(content,menuCard("◉","5\u20134\u20133\u20132\u20131","Guided sensory grounding, one step at a time.",WHITE,v->grounding()),menuCard("✦","Mindfulness coach","Offline step-by-step voice exercises.",0xffeee7fa,v->mindfulness())); addMenuGrid(content,menuCard("↟","Yoga & pranayama","Anulom Vilom, Bhramari and gentle beginner asanas.",MINT,v->yoga()),menuCard("✧","Quick check-in","Record intensity without needing perfect words.",WHITE,v->quickCheck())); LinearLayout trusted=menuCard("☏","Trusted support","Prepare a safe message for someone you already know.",WHITE,v->trustedSupport()); content.addView(trusted); }
}
