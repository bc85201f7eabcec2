/*
 * Builds and runs every screen of the app inside one activity, creating all views in code rather
 * than from layouts. buildShell makes a fixed top bar, a scrolling content column and a bottom tab
 * bar. Each screen method starts by clearing that column through reset, which also redraws the
 * tabs, and then appends cards read from the private SharedPreferences file; those preferences are
 * the state that screens, dialogs, the step-counter listener and the lifecycle callbacks all read
 * and write. Server-backed screens call ServerApi asynchronously and drop replies that arrive
 * after another screen has replaced theirs. A detox session first needs a mode choice and an
 * authenticator pairing, and Hard Detox also needs Accessibility consent and a round trip to
 * settings, which onResume completes from a saved pending action.
 */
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
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.hardware.SensorEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.SeekBar;
import org.json.JSONObject;
import org.json.JSONArray;
import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Calendar;
import com.android.billingclient.api.ProductDetails;
import java.util.List;
import android.view.WindowManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Also acts as the step-counter listener. onResume registers it when the sensor exists and
 * permission is held, and onPause unregisters it, so onSensorChanged runs only while the activity
 * is in the foreground.
 */
public class MainActivity extends Activity implements SensorEventListener {
    // Fixed UI palette.
    static final int WHITE = 0xffffffff;
    /**
     * FOREST colours the status bar, the top bar, the selected tab pill and most primary buttons.
     * CREAM is both the default shell background and theme index 0 in buildShell and themeDialog.
     */
    static final int FOREST = 0xff153d34;
    static final int GREEN = 0xff2c6a59;
    static final int CREAM = 0xfff5f6ef;
    static final int MINT = 0xffe0efe0;
    static final int INK = 0xff18332d;
    static final int MUTED = 0xff667971;

    /**
     * stepProgress points at the label built by the latest addStepGoalCard call and stays null
     * until the activities screen has been shown once, so updateStepText checks it before writing.
     * topBack is the back arrow in the top bar; reset shows or hides it.
     */
    SharedPreferences prefs; SensorManager sensorManager; Sensor stepSensor; TextView stepProgress; TextView topBack;
    /**
     * calmVoice is one text-to-speech engine shared by every coach and guide, and each of them
     * stops it before speaking or when its dialog closes. activeCoachDialog is the fullscreen
     * coach now open, kept so onNewIntent can dismiss it. playBilling exists only while the Plus
     * screen is up and is closed when leaving it.
     */
    TextToSpeech calmVoice; Dialog activeCoachDialog; PlayBillingManager playBilling;
    /**
     * content is the only container that screens replace. root, the top bar and nav last as long
     * as the activity, and shellScroll goes back to the top on every screen change.
     */
    LinearLayout root, content, nav; ScrollView shellScroll;
    /**
     * current is the tab name that open() dispatches on and drawNav highlights. visibleScreen tags
     * the screen on show (home, tasks, either detox screen or other) so onCreate and onResume know
     * what to skip or refresh. pendingNotificationTask is the task id from a reminder tap, -1 when
     * there is none; pendingCalmBefore is the support check-in rating, -1 when no such flow is
     * under way.
     */
    String current = "Today"; String visibleScreen = "home"; boolean waitingForAccessibilityResult = false; int pendingNotificationTask = -1; int pendingCalmBefore = -1;
    /**
     * The two arrays are parallel: drawNav pairs tabs[i] with icons[i]. The tab names also serve
     * as the keys that open() compares against, so renaming a tab means changing open() as well.
     */
    final String[] tabs = {"Today", "Plan", "Calm", "Journal", "More"}; final String[] icons = {"⌂", "✓", "◎", "✎", "•••"};
    /**
     * Preferences load first because every later step reads them. The speech engine starts up
     * asynchronously, so the guidance language is applied only from its callback and only on
     * success. buildShell must run before routeIntent, because routing draws into the content
     * column that buildShell creates.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); prefs = getSharedPreferences("stillpoint_native", MODE_PRIVATE);
        // getDefaultSensor returns null on phones without a hardware step counter; onResume,
        // addStepGoalCard and the permission callback each check for that before using it.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        calmVoice = new TextToSpeech(this, status -> { if (status == TextToSpeech.SUCCESS) applyVoiceLanguage(); });
        DetoxLauncher.setHidden(this, false);
        buildShell(); routeIntent(getIntent());
        // A reward flagged while the app was away is claimed here. The flag is cleared before the
        // claim, so the claim is tried only once, and claimReward returns without doing anything
        // when no account is signed in.
        if (prefs.getBoolean("detox_reward_pending", false)) {
            prefs.edit().putBoolean("detox_reward_pending", false).apply();
            claimReward("detox", "completed_detox");
        }
        // Onboarding is posted 500 ms later so the first screen is already drawn beneath it. It is
        // skipped when the launch came from a reminder, which leaves visibleScreen at tasks, and
        // it keeps coming back on later launches until onboarding_complete is written.
        if (!prefs.getBoolean("onboarding_complete", false) && !"tasks".equals(visibleScreen)) new Handler(Looper.getMainLooper()).postDelayed(() -> showRecoveryOnboarding(), 500);
    }
    /**
     * setIntent makes later getIntent calls return this intent rather than the launch one. An open
     * fullscreen coach is dismissed first; otherwise the screen the intent routes to would stay
     * hidden behind it.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (activeCoachDialog != null && activeCoachDialog.isShowing()) activeCoachDialog.dismiss(); routeIntent(intent); }
    /**
     * The listener is registered only when the hardware counter exists and the permission is
     * granted. onRequestPermissionsResult also registers it when the permission is granted later.
     */
    @Override protected void onResume() { super.onResume(); if (stepSensor != null && hasStepPermission()) sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Continue a pending Hard Detox first; otherwise refresh an open detox screen.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs 250 ms after resuming. A pending Hard Detox takes priority. Only when none was
            // resumed is an open detox screen rebuilt, so a session that ended while the app was
            // away now shows as ended.
            if (!resumePendingStrongDetox()) {
                if ("detox-night".equals(visibleScreen)) showDetox(); else if ("detox-hub".equals(visibleScreen)) showDetoxHub();
            }
        }, 250);
    }
    /**
     * Finishes a Hard Detox that was waiting for the user to turn on the Accessibility service. It
     * returns false and leaves the pending action stored while there is no action or the service
     * is still off, so the next resume tries again. The start methods it calls remove
     * detox_pending_action, which makes a pending action run once. Any non-empty action returns
     * true, even one that matches none of the three branches.
     */
    boolean resumePendingStrongDetox() {
        String action = prefs.getString("detox_pending_action", "");
        if (action.isEmpty() || !DetoxAccessibilityService.isEnabled(this)) return false;
        // The fallbacks apply only when the matching key is missing: hour 7 for night detox, slots
        // 28 and 36 for a custom window (14:00 to 18:00, since a slot is half an hour), and 30
        // minutes for an immediate session.
        if ("night".equals(action)) startNightDetox(prefs.getInt("detox_pending_hour", 7), "strong");
        else if ("custom".equals(action)) saveCustomDetox(prefs.getInt("detox_pending_from", 28), prefs.getInt("detox_pending_to", 36), "strong");
        else if ("duration".equals(action)) startImmediateDetox(prefs.getInt("detox_pending_minutes", 30), "strong");
        return true;
    }
    /**
     * onSensorChanged subtracts the saved baseline from the sensor's running total. Steps taken
     * while unregistered therefore still show up in the first reading after the next resume.
     */
    @Override protected void onPause() { super.onPause(); if (sensorManager != null) sensorManager.unregisterListener(this); }
    /**
     * Billing is closed, and speech is stopped and shut down, before super.onDestroy. The engine
     * is not used again by this instance after shutdown.
     */
    @Override protected void onDestroy() { if (playBilling != null) playBilling.close(); if (calmVoice != null) { calmVoice.stop(); calmVoice.shutdown(); } super.onDestroy(); }
    /**
     * Background sync is throttled. It runs only for a signed-in user and only when more than 60 s
     * have passed since the last attempt. The attempt time is stored before the call, so a failed
     * sync still starts the 60 s wait, and its result is ignored.
     */
    @Override protected void onStop() {
        super.onStop();
        long now = System.currentTimeMillis();
        if (!ServerApi.signedIn(this) || now - prefs.getLong("sync_last_attempt", 0L) <= 60000) return;
        prefs.edit().putLong("sync_last_attempt", now).apply();
        SyncManager.syncEnabled(this, result -> {});
    }
    /**
     * Converts dp to whole pixels, rounding half up. At density 2.75, dp(18) is 18 × 2.75 + 0.5 =
     * 50.0, which gives 50 px; at density 1.5, dp(7) is 11.0, which gives 11 px.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Rewrites trusted-person PIN wording into authenticator wording before any label or button
     * shows it. Each replacement works on the result of the previous one, so the longer phrases
     * must stay ahead of the bare 'Trusted-person PIN' rule. Otherwise 'Trusted-person PIN is
     * ready' would turn into '…code is ready' instead of '…is paired'. Text that contains none of
     * the phrases comes back unchanged.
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
     * Every label built here passes through uiCopy, so the authenticator wording applies wherever
     * text is made this way. The size is in sp, which is how TextView.setTextSize reads a bare
     * number.
     */
    TextView text(String s, int size, int color) {
        TextView t = new TextView(this);
        t.setText(uiCopy(s)); t.setTextSize(size); t.setTextColor(color);
        t.setFontFeatureSettings("kern"); return t;
    }
    /**
     * Rounded solid background with the radius given in dp. Callers pass 99 or 120 to turn small
     * views into pills or circles.
     */
    GradientDrawable bg(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    void pad(View v, int amount) { v.setPadding(dp(amount),dp(amount),dp(amount),dp(amount)); }
    /**
     * Vertical spacer of h dp for vertical layouts; gapView is the horizontal version used between
     * side-by-side cards.
     */
    Space gap(int h) { Space s = new Space(this); s.setLayoutParams(new LinearLayout.LayoutParams(1,dp(h))); return s; }
    TextView heading(String s) { TextView t = text(s, 30, INK); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setLineSpacing(0, .94f); return t; }
    /**
     * The text is upper-cased with the default locale before uiCopy runs, so uiCopy's mixed-case
     * phrases can never match eyebrow text.
     */
    TextView eyebrow(String s) { TextView t = text(s.toUpperCase(), 11, MUTED); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setLetterSpacing(.16f); return t; }
    /**
     * All buttons share white bold text on a 20 dp rounded fill with a 58 dp minimum height.
     * Callers that need a shorter button lower that minimum afterwards, as the community screens
     * do.
     */
    Button button(String s, int color) { Button b = new Button(this); b.setAllCaps(false); b.setText(uiCopy(s)); b.setTextSize(16); b.setTextColor(WHITE); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setBackground(bg(color,20)); b.setMinHeight(dp(58)); return b; }

    /**
     * Builds the permanent frame once: a top bar, a scroll view whose content column takes all
     * spare height through weight 1, and the bottom tab bar. Screens never rebuild this frame,
     * only the content column inside it.
     */
    void buildShell() {
        getWindow().setStatusBarColor(FOREST); getWindow().setNavigationBarColor(CREAM);
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(CREAM);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(18),dp(10),dp(12),dp(10)); top.setBackgroundColor(FOREST);
        // The back arrow starts hidden. reset shows it on any screen that is not one of the five
        // section roots, and tapping it returns to the current section.
        topBack=text("‹", 32, WHITE); topBack.setGravity(Gravity.CENTER); topBack.setVisibility(View.GONE); topBack.setContentDescription("Back"); topBack.setOnClickListener(v->backToSection()); top.addView(topBack,new LinearLayout.LayoutParams(dp(42),dp(46)));
        TextView logo=text("✦  Stillpoint",19,WHITE); logo.setGravity(Gravity.CENTER_VERTICAL); logo.setTypeface(Typeface.DEFAULT,Typeface.BOLD); top.addView(logo,new LinearLayout.LayoutParams(0,dp(46),1));
        // The urgent-help pill stays in the top bar on every screen, because screens only replace
        // the content column.
        TextView urgent=text("Urgent help",12,WHITE); urgent.setGravity(Gravity.CENTER); urgent.setTypeface(Typeface.DEFAULT,Typeface.BOLD); urgent.setBackground(bg(0xffb44d46,18)); urgent.setOnClickListener(v->urgent()); top.addView(urgent,new LinearLayout.LayoutParams(dp(94),dp(40)));
        // Keep the top bar clear of the status bar inset.
        top.setOnApplyWindowInsetsListener((v,insets)->{ int inset=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.statusBars()).top : insets.getSystemWindowInsetTop(); v.setPadding(dp(18),inset+dp(7),dp(12),dp(9)); return insets; });
        root.addView(top);
        // setFillViewport stretches the content column to the full viewport height when a screen's
        // content is shorter than the visible area.
        shellScroll=new ScrollView(this); shellScroll.setFillViewport(true);
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(18),dp(24),dp(18),dp(28)); shellScroll.addView(content);
        root.addView(shellScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        nav=new LinearLayout(this);
        nav.setPadding(dp(6),dp(5),dp(6),dp(7));
        nav.setBackgroundColor(WHITE);
        // The tab bar grows by the bottom navigation inset so its items sit above the system
        // navigation area. With a 48 px inset the height becomes dp(68) + 48 and the bottom
        // padding becomes the larger of dp(7) and 48. Before Android 11 the older system-window
        // inset is read instead.
        nav.setOnApplyWindowInsetsListener((v,insets)->{
            int bottom=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom : insets.getSystemWindowInsetBottom();
            v.setPadding(dp(6),dp(5),dp(6),Math.max(dp(7),bottom));
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = dp(68)+bottom;
            v.requestLayout();
            return insets;
        });
        // dp(76) is only the starting height. The inset listener above replaces it once insets are
        // dispatched.
        root.addView(nav,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76)));
        setContentView(root);
        // Apply the selected theme colour to the whole shell.
        int[] shellColors = {CREAM, 0xfff6f2fc, 0xfffff7eb, 0xffe2ece9};
        // The stored theme index picks one of four backgrounds. themeDialog writes 0 to 3 and uses
        // the same four colours, so the two lists must stay in the same order.
        root.setBackgroundColor(shellColors[prefs.getInt("theme",0)]);
        // Requests insets again now that the views are attached, so both inset listeners run with
        // real values.
        root.requestApplyInsets();
    }

    /**
     * Rebuilt from scratch on every reset, so the highlighted pill follows whatever current holds
     * when a screen is drawn.
     */
    void drawNav() {
        nav.removeAllViews();
        for (int i=0;i<tabs.length;i++) {
            String tab=tabs[i]; LinearLayout item=new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
            // Only the selected tab shows a pill; the others stay transparent.
            item.setBackground(bg(current.equals(tab)?FOREST:Color.TRANSPARENT,18));
            // The selected tab draws a white icon and label on the forest pill; the other tabs use
            // the muted colour.
            TextView ic=text(icons[i],20,current.equals(tab)?WHITE:MUTED); ic.setGravity(Gravity.CENTER); TextView lb=text(tab,10,current.equals(tab)?WHITE:MUTED); lb.setGravity(Gravity.CENTER); lb.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
            // Each item captures its own tab name for its click handler, and equal weights give
            // the five tabs equal widths.
            item.addView(ic); item.addView(lb); item.setOnClickListener(v->open(tab)); nav.addView(item,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        }
    }
    /**
     * Sets the section before drawing so drawNav highlights it. Any name other than the first four
     * falls through to More. Each show method begins with reset, which clears the column, picks
     * visibleScreen and the back arrow's visibility from the exact screen title, redraws the tabs
     * and scrolls to the top. Renaming a screen title therefore changes both.
     */
    void open(String section) { current=section; if(section.equals("Today"))showHome(); else if(section.equals("Plan"))showPlan(); else if(section.equals("Calm"))showCalm(); else if(section.equals("Journal"))showJournal(); else showMore(); }
    // The activities screen keeps the visibleScreen value set by its caller.
    void reset(String eyebrow,String title,String subtitle) { content.removeAllViews(); if(title.equals("Night mobile detox")) visibleScreen="detox-night"; else if(title.equals("Mobile detox")) visibleScreen="detox-hub"; else if(!title.equals("Today’s activities")) visibleScreen="other"; boolean isTop=title.equals("How are you feeling?")||title.equals("Your daily plan")||title.equals("Calm toolkit")||title.equals("Journal")||title.equals("More"); topBack.setVisibility(isTop?View.GONE:View.VISIBLE); content.addView(eyebrow(eyebrow)); content.addView(gap(7)); content.addView(heading(title)); TextView p=text(subtitle,15,MUTED); p.setLineSpacing(0,1.25f); content.addView(gap(8)); content.addView(p); content.addView(gap(22)); drawNav(); shellScroll.scrollTo(0,0); }
    /**
     * Leaving any sub-screen closes the billing connection the Plus screen may have opened, then
     * redraws the section root. The extra scroll is posted to run after the new views are laid
     * out, since reset's own scroll runs before that.
     */
    void backToSection(){ if(playBilling!=null){playBilling.close();playBilling=null;} open(current); shellScroll.post(()->shellScroll.scrollTo(0,0)); }
    /**
     * System back mirrors the top arrow. On a sub-screen it returns to the section root; on a
     * section root the default behaviour runs and the activity finishes.
     */
    @Override public void onBackPressed(){ if(topBack!=null&&topBack.getVisibility()==View.VISIBLE){backToSection();return;} super.onBackPressed(); }
    /**
     * A reminder tap arrives with stillpoint_destination set to open_activity and a task_id. That
     * opens the tasks screen under the Plan tab with the task highlighted. The extra is then
     * removed, so if the same intent is routed again it shows home instead. Any other intent,
     * including the launcher one, opens home.
     */
    void routeIntent(Intent intent){ if(intent!=null&&"open_activity".equals(intent.getStringExtra("stillpoint_destination"))){pendingNotificationTask=intent.getIntExtra("task_id",-1);current="Plan";visibleScreen="tasks";showTasks();intent.removeExtra("stillpoint_destination");return;} visibleScreen="home"; showHome(); }

    /**
     * Base card with vertical children, 18 dp padding and 24 dp corners; most blocks on every
     * screen are built from it.
     */
    LinearLayout card(int color) { LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); pad(c,18); c.setBackground(bg(color,24)); return c; }
    /**
     * A card titled 'Mobile detox' is intercepted until the user has accepted the detox disclosure
     * once. After that, the original listener runs with a null view, which none of the listeners
     * passed here read. The children are added as icon, title and subtitle in that order, and
     * showCalm and showMore rely on that order when recolouring.
     */
    LinearLayout menuCard(String icon,String title,String subtitle,int color,View.OnClickListener listener){ LinearLayout c=card(color); c.setOnClickListener(v->{ if(title.equals("Mobile detox")&&!prefs.getBoolean("detox_accessibility_disclosure",false)){showDetoxDisclosure(listener);return;} listener.onClick(v); }); c.addView(text(icon,25,GREEN)); TextView t=text(title,19,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(0,dp(13),0,dp(5)); c.addView(t); TextView p=text(subtitle,13,MUTED); p.setLineSpacing(0,1.2f); c.addView(p); return c; }
    /**
     * The disclosure flag is written only on Continue. Not now leaves it unset, so the dialog
     * appears again on the next tap.
     */
    void showDetoxDisclosure(View.OnClickListener acceptedAction){ new AlertDialog.Builder(this).setTitle("How Mobile Detox works").setMessage("Soft Detox uses Android's standard focus screen. Hard Detox is optional and requires Android Accessibility Service so Stillpoint can notice when another app becomes active during a user-started Detox session. You choose the mode before every session.").setNegativeButton("Not now", null).setPositiveButton("Continue", (d,w)->{ prefs.edit().putBoolean("detox_accessibility_disclosure",true).apply(); acceptedAction.onClick(null); }).show(); }
    /**
     * Consent is stored as a version number and counts as given when it is at least 1, so later
     * calls skip the dialog. Cancel, or dismissing the dialog, runs nothing and writes nothing.
     */
    void requestDetoxAccessibilityConsent(Runnable action){ if(prefs.getInt("detox_accessibility_consent_version",0)>=1){action.run();return;} new AlertDialog.Builder(this).setTitle("Accessibility permission for Hard Detox").setMessage("Stillpoint uses Android Accessibility Service only for the optional Hard Detox feature. While a Hard Detox setup, scheduled wait, or active session is running, it detects when another app becomes active so it can return you to the Detox focus screen.\n\nStillpoint does not read or collect screen content, typed text, passwords, messages, or financial information. It does not use this access for advertising, analytics, or account management. Calls, messages, emergency access, Android Settings, and Stillpoint remain available.\n\nThis permission is optional. You can choose Soft Detox instead, and you can disable Stillpoint in Android Accessibility settings at any time.").setNegativeButton("Cancel",null).setPositiveButton("I understand and continue", (d,w)->{ prefs.edit().putInt("detox_accessibility_consent_version",1).apply(); action.run(); }).setCancelable(true).show(); }
    /**
     * Opens the system Accessibility settings list. The return trip is handled in onResume, which
     * checks the service and continues any pending Hard Detox.
     */
    void openDetoxAccessibilitySettings(){ Toast.makeText(this,"Enable Stillpoint, then return to continue Hard Detox.",Toast.LENGTH_LONG).show(); startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
    /**
     * Places two cards of equal width and 176 dp height side by side with a 10 dp gap, then adds
     * 10 dp of space below the row.
     */
    void addMenuGrid(LinearLayout parent, LinearLayout left, LinearLayout right){ LinearLayout row=new LinearLayout(this); row.addView(left,new LinearLayout.LayoutParams(0,dp(176),1)); row.addView(gapView(10)); row.addView(right,new LinearLayout.LayoutParams(0,dp(176),1)); parent.addView(row); parent.addView(gap(10)); }
    /**
     * Home is the Today tab: a support prompt that starts the check-in and breathing flow, two
     * shortcut cards for grounding and the quick check-in, and a fixed suggestion for the day.
     */
    void showHome() { reset("A calm place in your pocket","How are you feeling?","No need to explain everything. Choose the smallest helpful next step."); LinearLayout hero=card(FOREST); TextView h=text("Would some support help right now?",23,WHITE); h.setTypeface(Typeface.DEFAULT,Typeface.BOLD); hero.addView(h); TextView p=text("Try an optional breathing or grounding exercise, choose another kind of support, or stop at any time.",14,0xffcaded6); p.setPadding(0,dp(7),0,dp(14)); hero.addView(p); Button hb=button("Explore support options  →",0xff4e8975); hb.setOnClickListener(v->startCalmMeNow()); hero.addView(hb); content.addView(hero); content.addView(gap(14)); LinearLayout row=new LinearLayout(this); LinearLayout groundingCard=miniCard("5\u20134\u20133\u20132\u20131","Grounding","◎"); groundingCard.setOnClickListener(v->grounding()); LinearLayout checkInCard=miniCard("60 seconds","Check-in","✦"); checkInCard.setOnClickListener(v->quickCheck()); row.addView(groundingCard,new LinearLayout.LayoutParams(0,dp(155),1)); row.addView(gapView(12)); row.addView(checkInCard,new LinearLayout.LayoutParams(0,dp(155),1)); content.addView(row); content.addView(gap(22)); content.addView(eyebrow("Today’s gentle focus")); content.addView(gap(10)); LinearLayout focus=card(WHITE); focus.addView(text("☀  Take five minutes outside",18,INK)); TextView fp=text("Light, air and a little movement. That is enough.",14,MUTED); fp.setPadding(0,dp(7),0,0); focus.addView(fp); content.addView(focus); }
    /**
     * Each Plan card opens its own sub-screen. None of them changes current, so back returns to
     * Plan.
     */
    void showPlan() { reset("Build a gentle rhythm","Your daily plan","Support your body and mind with small actions that fit real life."); addMenuGrid(content,menuCard("✓","Activities","Daily movement, hobbies, leisure, cooking and rewards.",WHITE,v->showTasks()),menuCard("♨","Food diary","Morning-to-evening meals and approximate calories.",0xfffff8ec,v->showFood())); addMenuGrid(content,menuCard("♧","Plant care","Photograph growth and build a caring routine.",MINT,v->showPlant()),menuCard("◫","Weekly cooking","Choose a simple Indian vegetarian or non-vegetarian task.",WHITE,v->showCooking())); }
    /**
     * After menuCard builds the breathing card, its first child (the icon) is tinted mint and
     * every other TextView white, so the text reads on the dark fill.
     */
    void showCalm() { reset("Tools for difficult moments","Calm toolkit","Choose one tool. Voice, sound and vibration mean you do not need to watch the screen."); LinearLayout start=menuCard("◎","Breathing reset","One tone inhale, two hold, three for a longer exhale.",FOREST,v->startBreathing()); for(int i=0;i<start.getChildCount();i++) if(start.getChildAt(i) instanceof TextView) ((TextView)start.getChildAt(i)).setTextColor(i==0?0xff9dd1bf:WHITE); content.addView(start); content.addView(gap(10)); addMenuGrid(content,menuCard("◉","5\u20134\u20133\u20132\u20131","Guided sensory grounding, one step at a time.",WHITE,v->grounding()),menuCard("✦","Mindfulness coach","Offline step-by-step voice exercises.",0xffeee7fa,v->mindfulness())); addMenuGrid(content,menuCard("↟","Yoga & pranayama","Anulom Vilom, Bhramari and gentle beginner asanas.",MINT,v->yoga()),menuCard("✧","Quick check-in","Record intensity without needing perfect words.",WHITE,v->quickCheck())); content.addView(menuCard("☏","Trusted support","Prepare a safe message for someone you already know.",WHITE,v->trustedSupport())); }

    void showMore() {
        reset("Everything in one place", "More", "Community, insights, your private account, appearance, and digital wellbeing.");
        // The title is exactly 'Mobile detox', which makes menuCard show the detox disclosure the
        // first time before showDetoxHub opens.
        LinearLayout d=menuCard("☾","Mobile detox","Night protection or a custom phone-free time window.",FOREST,v->showDetoxHub());
        for(int i=0;i<d.getChildCount();i++)if(d.getChildAt(i) instanceof TextView)((TextView)d.getChildAt(i)).setTextColor(i==0?Color.rgb(157,209,191):Color.WHITE);
        content.addView(d); content.addView(gap(10));
        addMenuGrid(content,menuCard("◌","Community","Anonymous, text-only peer reflections with safety rules.",Color.rgb(238,231,250),v->showCommunity()),menuCard("↗","Insights","See progress across activities, journals, food, and care.",MINT,v->showInsights()));
        // The Themes card opens a dialog that recolours the shell at once and then rebuilds this
        // screen.
        addMenuGrid(content,menuCard("○","Account & Sync","Local profile, optional cloud sync, and two-step login.",Color.WHITE,v->showAccountHub()),menuCard("◐","Themes","Choose Sage, Lavender, Sunrise, or Midnight.",Color.rgb(255,242,224),v->themeDialog()));
    }
    View gapView(int w){Space s=new Space(this);s.setLayoutParams(new LinearLayout.LayoutParams(dp(w),1));return s;}
    LinearLayout miniCard(String sub,String title,String emoji){LinearLayout c=card(Color.WHITE); c.addView(text(emoji,25,GREEN)); TextView t=text(title,18,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(0,dp(17),0,dp(4)); c.addView(t); c.addView(text(sub,12,MUTED)); return c;}

    /**
     * An eight-item checklist that writes task_0 to task_7, the same completion keys the
     * activities screen uses for built-in tasks 0 to 7, so a tick in one shows in the other. It
     * schedules no reminders and claims no rewards.
     */
    void showTasksLegacy() {
        reset("Gentle daily rhythm", "Today’s tasks","One completed action is progress. There is no punishment for restarting.");
        String[] titles={"Morning light","Water and breakfast","One-minute breathing","5-minute mindful walk","Connect with someone safe","Hobby time","Evening diary","Sleep wind-down"};
        String[] notes={"Sit near daylight or step outside.","Give your body a gentle start.","Practice while calm so it feels familiar.","Move slowly and notice your surroundings.","A message or short conversation counts.","Do something enjoyable, not productive.","Write one feeling and one small win.","Dim screens and prepare for rest."};
        for(int i=0;i<8;i++){
            String key="task_"+i;
            LinearLayout card=card(Color.WHITE);LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox box=new CheckBox(this);box.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[]{}},new int[]{GREEN,MUTED}));box.setChecked(prefs.getBoolean(key,false));row.addView(box,new LinearLayout.LayoutParams(dp(48),dp(48)));
            LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);TextView title=text(titles[i],17,INK);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);text.addView(title);text.addView(text(notes[i],13,MUTED));row.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));card.addView(row);
            box.setOnCheckedChangeListener((x,on)->prefs.edit().putBoolean(key,on).apply());
            content.addView(card);content.addView(gap(10));
        }
    }

    /**
     * visibleScreen is set before reset, and reset keeps it for this screen's title, which is how
     * onCreate recognises a reminder launch. The day rollover runs before anything is counted, so
     * the card shows only today's ticks plus the points banked on earlier days.
     */
    void showTasks() {
        visibleScreen="tasks";
        reset("Gentle daily rhythm", "Today’s activities","Set a time once. Stillpoint can notify you 10 minutes early, even when the app is closed.");
        // The date key uses the device time zone at day granularity. The rollover therefore
        // happens on the first visit after local midnight, not at midnight itself.
        rollActivityDay(new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date()));
        // Adds 10 points for a detox that has ended since the last visit, before the balance below
        // is read.
        creditFinishedDetox();
        int enabled=0,done=0;
        // Counts enabled built-in tasks and every custom task. A tick on a disabled built-in task
        // is neither counted nor shown.
        for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++) if(taskEnabled(i)){enabled++;if(prefs.getBoolean("task_"+i,false))done++;}
        for(int id:customTaskIds()){enabled++;if(prefs.getBoolean("task_"+id,false))done++;}
        // The balance is banked points plus today's ticks at 10 each, because ticks are only
        // banked at the next rollover. For example, 40 banked and 3 done shows 70.
        int accurateEarned = prefs.getInt("care_points",0)+done*10;
        LinearLayout balance=card(MINT); balance.addView(eyebrow("Today’s care balance")); TextView b=text(done+" of "+enabled+" completed", 23,INK); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setPadding(0,dp(8),0,dp(5)); balance.addView(b); balance.addView(text(accurateEarned+" points · completed activity +10 · opted-in missed activity −5", 13,MUTED)); content.addView(balance); content.addView(gap(10));

        Button edit=button("Customize my plan",FOREST); edit.setOnClickListener(v->customizePlan()); content.addView(edit); content.addView(gap(10));
        // The switch only stores the preference. Deductions happen at the next day rollover in
        // rollActivityDay, capped at 25 and never taking the balance below zero.
        Switch acc=new Switch(this); acc.setText("Accountability deductions for missed daily activities"); acc.setTextSize(14); acc.setChecked(prefs.getBoolean("accountability_enabled",false)); acc.setOnCheckedChangeListener((x,on)->prefs.edit().putBoolean("accountability_enabled",on).apply()); content.addView(acc); content.addView(text("Optional and capped at 25 points per day. No negative balance and no penalty for restarting.",12,MUTED)); content.addView(gap(12));
        // The walking goal card is added above the task rows.
        addStepGoalCard();
        // On API 33+ notifications need a runtime grant.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){Button p=button("Enable activity notifications",GREEN);p.setOnClickListener(v->requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},77));content.addView(p);content.addView(gap(10));}
        // On Android 13 and later without the notification permission, the test button asks for it
        // and explains why. Otherwise it posts task 0's notification straight away.
        Button test=button("Send test notification now",GREEN); test.setOnClickListener(v->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},77);Toast.makeText(this,"Allow notifications, then tap the test button again.",Toast.LENGTH_LONG).show();}else TaskAlarmReceiver.notifyNow(this,0,true);}); content.addView(test); content.addView(gap(10));
        // Draws a row for each enabled built-in task and each custom task. Drawing also re-arms
        // the reminder of every unfinished task that has reminders on.
        for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++) if(taskEnabled(i)) addScheduledTask(i);
        for(int id:customTaskIds()) addCustomTask(id);
        TextView note=text("Reminder times are stored privately on this phone. Android battery-saving settings can occasionally delay notifications.",12,MUTED); note.setPadding(0,dp(8),0,dp(12)); content.addView(note);
    }

    /**
     * Banks the previous day's results and clears the ticks when the stored day differs from
     * today. On the very first run, with no stored day, nothing is awarded or deducted. A built-in
     * tick earns 10 only if that task is still enabled; every ticked custom task earns 10. It runs
     * when showTasks builds the screen, so after several days away, only the last recorded day is
     * banked, and only once.
     */
    void rollActivityDay(String today){
        String last=prefs.getString("task_day","");
        if(today.equals(last))return;
        int awarded=prefs.getInt("care_points",0);
        if(!last.isEmpty()){
            for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++)
                if(taskEnabled(i)&&prefs.getBoolean("task_"+i,false))awarded+=10;
            for(int id:customTaskIds())
                if(prefs.getBoolean("task_"+id,false))awarded+=10;
        }
        // With accountability on, each enabled task among the countable indexes that was left
        // unticked costs 5, capped at 25, and the total cannot drop below zero. Indexes 6, 8 and 9
        // and all custom tasks never count as missed. Example: 50 banked plus two built-in ticks
        // and one custom tick gives 80; seven misses cost 35, capped to 25, leaving 55. With 10
        // banked, nothing ticked and five misses, 10 − 25 is clamped to 0.
        if(!last.isEmpty()&&prefs.getBoolean("accountability_enabled",false)){
            int[]countable=new int[]{0,1,2,3,4,5,7,10,11,12}; int missed=0;
            for(int i:countable)if(taskEnabled(i)&&!prefs.getBoolean("task_"+i,false))missed++;
            awarded=Math.max(0,awarded-Math.min(25,missed*5));
        }
        // Removing "step_baseline" makes the next step-counter reading become the new day's zero
        // point, and "steps_today" starts the new day at 0.
        SharedPreferences.Editor e=prefs.edit().putString("task_day",today).putInt("care_points",awarded).remove("step_baseline").putInt("steps_today",0);
        // Clears every built-in tick, disabled tasks included, and every custom tick. This happens
        // in the same edit that writes the new day and balance, so all of it is saved together.
        for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++)e.putBoolean("task_"+i,false);
        for(int id:customTaskIds())e.putBoolean("task_"+id,false);
        e.apply();
    }
    /**
     * Credits 10 points once per ended detox. The session's end time is stored as credited, so the
     * same session never pays twice, while a later session with a different end time pays again. A
     * session still running, or one that never started (end 0), earns nothing.
     */
    void creditFinishedDetox(){ long until=prefs.getLong("detox_until",0),credited=prefs.getLong("detox_rewarded_until",0); if(until>0&&until<=System.currentTimeMillis()&&until!=credited) prefs.edit().putInt("care_points",prefs.getInt("care_points",0)+10).putLong("detox_rewarded_until",until).apply(); }

    /**
     * Activity recognition became a runtime permission in Android 10; below that, the step sensor
     * can be read without asking.
     */
    boolean hasStepPermission(){ return Build.VERSION.SDK_INT<Build.VERSION_CODES.Q || checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)==PackageManager.PERMISSION_GRANTED; }
    /**
     * The card shows one of three controls: a notice when the phone has no step counter, a button
     * that requests permission with code 88, or a goal picker. The picker's labels and values are
     * parallel arrays. A stored goal that is not in the list leaves the third entry, 3,000,
     * selected. Picking a goal stores it and refreshes the progress label.
     */
    void addStepGoalCard(){ LinearLayout card=card(Color.rgb(238,247,243)); TextView h=text("Daily walking goal",20,INK); h.setTypeface(Typeface.DEFAULT,Typeface.BOLD); card.addView(h); stepProgress=text(prefs.getInt("steps_today",0)+" / "+prefs.getInt("step_goal",3000)+" steps",24,GREEN); stepProgress.setTypeface(Typeface.DEFAULT,Typeface.BOLD); stepProgress.setPadding(0,dp(8),0,dp(4)); card.addView(stepProgress); card.addView(text("Start gently. Change the goal to match your health, mobility and clinician’s advice.",12,MUTED)); View control; if(stepSensor==null)control=text("This phone does not provide a hardware step-counter sensor.",13,Color.rgb(180,77,70)); else if(!hasStepPermission()){Button allow=button("Allow step counting",GREEN);allow.setOnClickListener(v->requestPermissions(new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION},88));control=allow;card.addView(gap(9));} else { Spinner s=new Spinner(this); control=s; String[]labels={"1,000 steps","2,000 steps","3,000 steps","5,000 steps","7,500 steps","10,000 steps"};int[]vals={1000,2000,3000,5000,7500,10000}; s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); int cur=prefs.getInt("step_goal",3000);int sel=2;for(int i=0;i<6;i++)if(vals[i]==cur)sel=i;s.setSelection(sel);s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?>p,View vv,int pos,long id){prefs.edit().putInt("step_goal",vals[pos]).apply();updateStepText();}@Override public void onNothingSelected(AdapterView<?>x){}}); }
        card.addView(control); content.addView(card); content.addView(gap(12)); }
    /**
     * Refreshes the label from the stored steps and goal. Reaching the goal ticks task 12 and
     * shows a toast once per day, because the tick blocks a repeat until rollActivityDay clears
     * it. This path sets the flag directly rather than through the checkbox listener.
     */
    void updateStepText(){int s=prefs.getInt("steps_today",0),g=prefs.getInt("step_goal",3000);if(stepProgress!=null)stepProgress.setText(s+" / "+g+" steps");if(s>=g&&!prefs.getBoolean("task_12",false)){prefs.edit().putBoolean("task_12",true).apply();Toast.makeText(this,"Daily walk completed · +10 care points",Toast.LENGTH_LONG).show();}}
    /**
     * The step counter reports a running total. The first reading with no baseline (at the start,
     * and after each day's rollover removes it) becomes that day's zero and counts no steps. Later
     * readings store total minus baseline: a baseline of 12,000 and a reading of 12,850 give 850
     * steps. A reading below the baseline, as after the counter restarts, gives 0.
     */
    @Override public void onSensorChanged(SensorEvent e){if(e.sensor.getType()!=Sensor.TYPE_STEP_COUNTER)return;int total=(int)e.values[0];int base=prefs.getInt("step_baseline",-1);if(base<0){prefs.edit().putInt("step_baseline",total).putInt("steps_today",0).apply();return;}prefs.edit().putInt("steps_today",Math.max(0,total-base)).apply();updateStepText();}
    /**
     * Only request 88, the step permission, is handled here. Once it is granted and the sensor
     * exists, the listener is registered and the activities screen is rebuilt, so the goal picker
     * replaces the permission button.
     */
    @Override public void onRequestPermissionsResult(int request,String[]perm,int[]grant){super.onRequestPermissionsResult(request,perm,grant);if(request==88&&hasStepPermission()&&stepSensor!=null){sensorManager.registerListener(this,stepSensor,SensorManager.SENSOR_DELAY_NORMAL);showTasks();}}

    /**
     * Built-in tasks count as enabled unless switched off in Customize plan.
     */
    boolean taskEnabled(int i){return prefs.getBoolean("task_enabled_"+i,true);}
    /**
     * Custom task ids are kept as one comma-separated string. Entries that do not parse are
     * skipped and the array is trimmed, so '1000,x,1002' yields [1000, 1002]. An empty or blank
     * string yields an empty array.
     */
    int[] customTaskIds(){String raw=prefs.getString("custom_task_ids","").trim();if(raw.isEmpty())return new int[0];String[]parts=raw.split(",");int[]ids=new int[parts.length];int n=0;for(String part:parts){try{ids[n++]=Integer.parseInt(part);}catch(Exception ignored){}}return n==ids.length?ids:Arrays.copyOf(ids,n);}
    /**
     * Switching a built-in task off cancels its reminder; switching it on reschedules only if that
     * task's reminder preference is on. Custom ids start at 1000, so they share the task_,
     * task_time_ and task_remind_ key families and the alarm task ids with the built-in indexes 0
     * to 12 without overlapping.
     */
    void customizePlan(){reset("Made for your routine","Customize plan","Choose the built-in activities that fit you, and add personal routines such as gym, study, prayer, physiotherapy or family time.");LinearLayout base=card(Color.WHITE);TextView b=text("Built-in activities",20,INK);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);base.addView(b);for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++){CheckBox c=new CheckBox(this);c.setText(TaskAlarmReceiver.TITLES[i]);c.setTextSize(15);c.setChecked(taskEnabled(i));final int idx=i;c.setOnCheckedChangeListener((x,on)->{prefs.edit().putBoolean("task_enabled_"+idx,on).apply();if(!on)cancelTask(idx); else if(prefs.getBoolean("task_remind_"+idx,true))scheduleTask(idx,false,0);});base.addView(c);}content.addView(base);content.addView(gap(12));Button add=button("+ Add my own activity",FOREST);add.setOnClickListener(v->editCustomTask(-1));content.addView(add);for(int id:customTaskIds()){content.addView(gap(10));LinearLayout card=card(MINT);TextView t=text(prefs.getString("custom_task_title_"+id,"Personal activity"),18,INK);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);card.addView(t);card.addView(text(prefs.getString("custom_task_note_"+id,"Part of your personal routine."),13,MUTED));LinearLayout r=new LinearLayout(this);Button edit=button("Edit",GREEN);edit.setOnClickListener(v->editCustomTask(id));Button remove=button("Remove",Color.rgb(180,77,70));remove.setOnClickListener(v->removeCustomTask(id));r.addView(edit,new LinearLayout.LayoutParams(0,dp(52),1));r.addView(gapView(8));r.addView(remove,new LinearLayout.LayoutParams(0,dp(52),1));card.addView(gap(9));card.addView(r);content.addView(card);}}
    /**
     * An id of -1 means a new activity. It takes the next id from custom_task_next_id (1000 when
     * unset), is appended to the id list, gets 18:00 as its time, and the counter moves on so a
     * removed id is never handed out again. A successful save turns the reminder on, schedules it
     * and redraws this screen. A blank name is refused with a toast.
     */
    void editCustomTask(int id){LinearLayout f=form();EditText title=input("Activity name, e.g. Gym");EditText note=input("Optional note");if(id>=0){title.setText(prefs.getString("custom_task_title_"+id,""));note.setText(prefs.getString("custom_task_note_"+id,""));}f.addView(title);f.addView(gap(8));f.addView(note);new AlertDialog.Builder(this).setTitle(id<0?"Add personal activity":"Edit personal activity").setView(f).setNegativeButton("Cancel",null).setPositiveButton("Save",(d,w)->{String name=title.getText().toString().trim();if(name.isEmpty()){Toast.makeText(this,"Activity name is required.",Toast.LENGTH_LONG).show();return;}int actual=id>=0?id:prefs.getInt("custom_task_next_id",1000);SharedPreferences.Editor e=prefs.edit().putString("custom_task_title_"+actual,name).putString("custom_task_note_"+actual,note.getText().toString().trim()).putBoolean("task_remind_"+actual,true);if(id<0){String old=prefs.getString("custom_task_ids","");e.putString("custom_task_ids",old.isEmpty()?String.valueOf(actual):old+","+actual).putInt("custom_task_next_id",actual+1).putString("task_time_"+actual,"18:00");}e.apply();scheduleTask(actual,false,0);customizePlan();}).show();}
    /**
     * Cancels the alarm before deleting anything, rewrites the id list without this id, and
     * removes the activity's title, note, time, reminder and tick keys before redrawing the plan.
     */
    void removeCustomTask(int id){new AlertDialog.Builder(this).setTitle("Remove this activity?").setMessage("Its reminder and local completion state will also be removed.").setNegativeButton("Cancel",null).setPositiveButton("Remove",(d,w)->{cancelTask(id);StringBuilder b=new StringBuilder();for(int x:customTaskIds())if(x!=id)b.append(b.length()==0?"":",").append(x);prefs.edit().putString("custom_task_ids",b.toString()).remove("custom_task_title_"+id).remove("custom_task_note_"+id).remove("task_time_"+id).remove("task_remind_"+id).remove("task_"+id).apply();customizePlan();}).show();}


    /**
     * Draws one custom activity row. Its keys use the custom id directly, so time, reminder and
     * completion are stored just as for built-in rows; the default time is 18:00.
     */
    void addCustomTask(int i) {
        String time=prefs.getString("task_time_"+i,"18:00");
        boolean done=prefs.getBoolean("task_"+i,false);
        boolean remind=prefs.getBoolean("task_remind_"+i,true);
        LinearLayout row=card(done?MINT:Color.WHITE);
        CheckBox check=new CheckBox(this);
        check.setText(prefs.getString("custom_task_title_"+i,"Personal activity"));
        check.setTextSize(17);check.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        check.setChecked(prefs.getBoolean("task_"+i,false));row.addView(check);
        row.addView(text(prefs.getString("custom_task_note_"+i,"Part of your personal routine."),13,MUTED));
        LinearLayout timeRow=new LinearLayout(this);timeRow.setPadding(0,dp(9),0,0);
        Button timeBtn=new Button(this);timeBtn.setAllCaps(false);timeBtn.setText(formatTime(time));
        // The picker opens at the stored HH:mm time in 12-hour mode. The chosen time is saved
        // zero-padded, so 7:05 PM becomes 19:05. The reminder is rescheduled if enabled, and the
        // screen is rebuilt.
        timeBtn.setOnClickListener(view->{String current=prefs.getString("task_time_"+i,"18:00");String[] pt=current.split(":");new TimePickerDialog(this,(picker,h,m)->{prefs.edit().putString("task_time_"+i,String.format(Locale.US,"%02d:%02d",h,m)).apply();if(prefs.getBoolean("task_remind_"+i,true))scheduleTask(i,false,0);showTasks();},Integer.parseInt(pt[0]),Integer.parseInt(pt[1]),false).show();});
        timeRow.addView(timeBtn,new LinearLayout.LayoutParams(dp(120),dp(48)));
        Switch remSwitch=new Switch(this);remSwitch.setText(" Reminder");remSwitch.setChecked(remind);
        // The switch stores the preference and then schedules or cancels the reminder at once,
        // whatever the completion state.
        remSwitch.setOnCheckedChangeListener((view,checked)->{prefs.edit().putBoolean("task_remind_"+i,checked).apply();if(checked)scheduleTask(i,false,0);else cancelTask(i);});
        timeRow.addView(remSwitch,new LinearLayout.LayoutParams(0,dp(48),1));row.addView(timeRow);
        // Ticking cancels the pending reminder and claims an activity reward keyed task_<id>;
        // unticking re-arms the reminder if reminders are on. The listener is attached after
        // setChecked, so restoring the saved tick triggers none of this.
        check.setOnCheckedChangeListener((view,checked)->{prefs.edit().putBoolean("task_"+i,checked).apply();if(checked){cancelTask(i);claimReward("activity","task_"+i);}else if(prefs.getBoolean("task_remind_"+i,true)){scheduleTask(i,false,0);}});
        // Each time the row is drawn, an unfinished activity with reminders on is scheduled again.
        if(remind&&!check.isChecked())scheduleTask(i,false,0);
        content.addView(row);content.addView(gap(10));
        // When this row belongs to the task from a reminder tap, it gets a warm highlight. The
        // scroll is posted so the row has been laid out and getTop returns its real position.
        // Clearing pendingNotificationTask inside that posted block means only this first draw
        // scrolls, and later redraws do not highlight.
        if(i==pendingNotificationTask){row.setBackground(bg(Color.rgb(255,242,224),24));row.post(()->{shellScroll.smoothScrollTo(0,Math.max(0,row.getTop()-dp(18)));pendingNotificationTask=-1;});}
    }

    /**
     * Draws one built-in task row. defaults supplies a time for each of indexes 0 to 12, so it
     * needs an entry for every title in TaskAlarmReceiver.TITLES.
     */
    void addScheduledTask(int i) {
        String[] defaults = {"08:00","08:30","11:00","16:30","10:00","18:30","17:30","19:30","12:30","09:30","20:30","22:00","18:00"};
        String time = prefs.getString("task_time_"+i, defaults[i]);
        boolean remind = prefs.getBoolean("task_remind_"+i, true);
        LinearLayout row=card(prefs.getBoolean("task_"+i,false)?MINT:Color.WHITE);
        LinearLayout topLine=new LinearLayout(this);
        topLine.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox cb=new CheckBox(this);
        cb.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},{}},new int[]{GREEN,MUTED}));
        cb.setChecked(prefs.getBoolean("task_"+i,false));
        topLine.addView(cb,new LinearLayout.LayoutParams(dp(48),dp(48)));
        LinearLayout labelBox=new LinearLayout(this);labelBox.setOrientation(LinearLayout.VERTICAL);
        TextView t=text(TaskAlarmReceiver.TITLES[i],17,INK);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        labelBox.addView(t);labelBox.addView(text(TaskAlarmReceiver.NOTES[i],13,MUTED));
        topLine.addView(labelBox,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        row.addView(topLine);

        LinearLayout controls=new LinearLayout(this);controls.setGravity(Gravity.CENTER_VERTICAL);controls.setPadding(0,dp(10),0,0);
        Button timeBtn=new Button(this);timeBtn.setAllCaps(false);timeBtn.setText(formatTime(time));timeBtn.setTextColor(INK);timeBtn.setBackground(bg(CREAM,14));
        // Uses the same picker flow as custom rows, falling back to this task's default time when
        // none has been stored.
        timeBtn.setOnClickListener(view->{String current=prefs.getString("task_time_"+i,defaults[i]);String[] pt=current.split(":");new TimePickerDialog(this,(picker,h,m)->{String val=String.format(Locale.US,"%02d:%02d",h,m);prefs.edit().putString("task_time_"+i,val).apply();if(prefs.getBoolean("task_remind_"+i,true))scheduleTask(i,false,0);showTasks();},Integer.parseInt(pt[0]),Integer.parseInt(pt[1]),false).show();});
        controls.addView(timeBtn,new LinearLayout.LayoutParams(dp(110),dp(48)));
        Switch remSwitch=new Switch(this);remSwitch.setText("  10 min early");remSwitch.setTextSize(12);remSwitch.setChecked(remind);
        remSwitch.setOnCheckedChangeListener((view,checked)->{prefs.edit().putBoolean("task_remind_"+i,checked).apply();if(checked)scheduleTask(i,false,0);else cancelTask(i);});
        controls.addView(remSwitch,new LinearLayout.LayoutParams(0,dp(48),1));row.addView(controls);

        LinearLayout snoozeLine=new LinearLayout(this);snoozeLine.setGravity(Gravity.CENTER_VERTICAL);snoozeLine.setPadding(0,dp(7),0,0);
        // The snooze length defaults to the third choice, 15 minutes.
        Spinner postponeChoice=new Spinner(this);String[] labels={"5 min","10 min","15 min","30 min","1 hour"};postponeChoice.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));postponeChoice.setSelection(2);
        snoozeLine.addView(postponeChoice,new LinearLayout.LayoutParams(0,dp(48),1));
        // minutes runs parallel to the five labels, so position 4 means 60. The reminder is
        // rescheduled with manual set and the chosen number of minutes; the tick and the stored
        // daily time are left untouched.
        Button postpone=new Button(this);postpone.setAllCaps(false);postpone.setText("Remind me later");postpone.setOnClickListener(view->{int[] minutes={5,10,15,30,60};scheduleTask(i,true,minutes[postponeChoice.getSelectedItemPosition()]);Toast.makeText(this,"Reminder postponed",Toast.LENGTH_SHORT).show();});
        snoozeLine.addView(postpone,new LinearLayout.LayoutParams(dp(160),dp(48)));row.addView(snoozeLine);

        // Task 12 claims its reward as a walk and every other task as an activity. The listener is
        // attached after setChecked, so restoring a saved tick triggers nothing.
        cb.setOnCheckedChangeListener((v,checked)->{prefs.edit().putBoolean("task_"+i,checked).apply();if(checked){cancelTask(i);claimReward(i==12?"walk":"activity","task_"+i);}else if(prefs.getBoolean("task_remind_"+i,true))scheduleTask(i,false,0);});
        if(remind&&!cb.isChecked()) scheduleTask(i,false,0);
        content.addView(row); content.addView(gap(10));
        if(i==pendingNotificationTask){row.setBackground(bg(Color.rgb(255,242,224),24));row.post(()->{shellScroll.smoothScrollTo(0,Math.max(0,row.getTop()-dp(18)));pendingNotificationTask=-1;});}
    }

    /**
     * Converts a stored 24-hour HH:mm value into the device's 12-hour style, for example 18:30
     * into 6:30 PM in English locales. A value that does not parse is shown as stored.
     */
    String formatTime(String twentyFour){try{SimpleDateFormat in=new SimpleDateFormat("HH:mm",Locale.US);SimpleDateFormat out=new SimpleDateFormat("h:mm a",Locale.getDefault());return out.format(in.parse(twentyFour));}catch(Exception e){return twentyFour;}}
    /**
     * Every call from this screen passes false as the last argument to TaskAlarmReceiver.schedule.
     */
    void scheduleTask(int task, boolean manual, int minutes){TaskAlarmReceiver.schedule(this,task,manual,minutes,false);}
    void cancelTask(int task){TaskAlarmReceiver.cancel(this,task);}

    /**
     * With a saved profile, the header compares today's total with the stored target. A target of
     * 2,000 with 2,350 eaten reads 'About 350 kcal above', and the rebalance card is added for
     * those 350. Without a profile there is no comparison and no rebalance card.
     */
    void showFood() {
        reset("Food and mood","Food diary","Choose a familiar Indian food and portion; Stillpoint estimates calories for you. Values vary by recipe and serving size.");
        int total=foodTotal();
        int target=prefs.getInt("food_target",0);
        boolean profileReady=prefs.getBoolean("food_profile_ready",false);
        LinearLayout head=card(profileReady?FOREST:MINT);
        TextView a=text(total+" estimated kcal today",25,profileReady?Color.WHITE:INK);
        a.setTypeface(Typeface.DEFAULT,Typeface.BOLD);head.addView(a);
        if(profileReady){int remaining=target-total;head.addView(text((remaining>=0?"About "+remaining+" kcal within your planning reference":"About "+Math.abs(remaining)+" kcal above your planning reference"),14,profileReady?Color.rgb(205,225,216):MUTED));}
        else head.addView(text("Add your food profile for an estimated maintenance reference. No weight-loss target is created.",14,MUTED));
        Button setup=button(profileReady?"Update food profile":"Set up food profile",profileReady?GREEN:FOREST);
        setup.setOnClickListener(v->foodProfileDialog());head.addView(gap(10));head.addView(setup);
        content.addView(head); content.addView(gap(12));
        if(profileReady&&total>target)addBalanceCard(total-target);
        Button add=button("+ Choose food and portion",FOREST);
        add.setOnClickListener(v->foodDialog()); content.addView(add);
        content.addView(gap(18));
        String saved=prefs.getString("foods","");
        // Entries are stored newest first, one per line, as time|name · portion|kcal. Splitting
        // with limit -1 keeps empty fields, and a line with fewer fields falls back to showing the
        // whole line as the name and a dash for kcal.
        if(saved.isEmpty()) empty("No meals recorded yet","Start with breakfast, tea, or anything you ate outside.");
        else for(String item:saved.split("\\n")){String[] p=item.split("\\|",-1);LinearLayout r=card(Color.WHITE);r.addView(text(p[0],12,MUTED));TextView food=text(p.length>1?p[1]:item,18,INK);food.setTypeface(Typeface.DEFAULT,Typeface.BOLD);food.setPadding(0,dp(5),0,dp(5));r.addView(food);r.addView(text((p.length>2?p[2]:"—")+" estimated kcal",14,GREEN));content.addView(r);content.addView(gap(10));}
    }
    /**
     * Adds up the kcal field of every stored line after removing any non-digit characters. A line
     * with fewer than three fields, or with no digits in that field, adds nothing.
     */
    int foodTotal(){String saved=prefs.getString("foods","");if(saved.isEmpty())return 0;int sum=0;for(String item:saved.split("\\n")){String[]p=item.split("\\|",-1);if(p.length>2){try{sum+=Integer.parseInt(p[2].replaceAll("[^0-9]",""));}catch(Exception ignored){}}}return sum;}

    /**
     * Collects age, height in either unit, weight, calculation profile and activity level,
     * validates them, and stores an estimated maintenance target. Saved values refill the fields,
     * with the stored centimetres also rebuilt into feet and inches.
     */
    void foodProfileDialog(){
        LinearLayout box=form();
        EditText age=input("Age (18 or above)"),cmInput=input("Height in cm"),feet=input("Feet"),inches=input("Inches"),weight=input("Weight in kg");
        age.setInputType(InputType.TYPE_CLASS_NUMBER);cmInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);feet.setInputType(InputType.TYPE_CLASS_NUMBER);inches.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);weight.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        float savedCm=prefs.getFloat("food_height",0);age.setText(prefs.getInt("food_age",0)>0?String.valueOf(prefs.getInt("food_age",0)):"");cmInput.setText(savedCm>0?String.format(Locale.US,"%.1f",savedCm):"");weight.setText(prefs.getFloat("food_weight",0)>0?String.valueOf(prefs.getFloat("food_weight",0)):"");
        // This rebuilds the feet and inches fields from the stored centimetres, rounded to a tenth
        // of an inch first so the inches stay under 12. For example, 170 cm gives 66.9 in, so 5 ft
        // and 6.9 in; 182.8 cm gives 72.0 in, so 6 ft and 0.0 in.
        if(savedCm>0){float savedIn=Math.round(savedCm/0.254f)/10f;int savedFeet=(int)(savedIn/12);feet.setText(String.valueOf(savedFeet));inches.setText(String.format(Locale.US,"%.1f",savedIn-savedFeet*12));}
        // The unit spinner decides which height input is visible. The saved unit is restored, and
        // only the visible input is read on save.
        Spinner heightMode=choice(new String[]{"Centimetres (cm)","Feet + inches"});heightMode.setSelection(prefs.getInt("food_height_unit",0));
        Spinner sex=choice(new String[]{"Female calculation","Male calculation"}),activity=choice(new String[]{"Mostly seated","Lightly active","Moderately active","Very active"});sex.setSelection(prefs.getInt("food_sex",0));activity.setSelection(prefs.getInt("food_activity",0));
        LinearLayout feetRow=new LinearLayout(this);feetRow.setOrientation(LinearLayout.HORIZONTAL);feetRow.addView(feet,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));feetRow.addView(gapView(8));feetRow.addView(inches,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Runnable modeUpdate=()->{boolean feetMode=heightMode.getSelectedItemPosition()==1;cmInput.setVisibility(feetMode?View.GONE:View.VISIBLE);feetRow.setVisibility(feetMode?View.VISIBLE:View.GONE);};
        heightMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){modeUpdate.run();}public void onNothingSelected(AdapterView<?> p){}});modeUpdate.run();
        box.addView(text("Used only for an approximate adult maintenance estimate—not diagnosis or a weight-loss prescription.",13,MUTED));
        box.addView(text("Do not use this estimate during pregnancy, breastfeeding, recovery from illness, an eating disorder, or a clinician-prescribed diet. Ask a qualified professional instead.",12,Color.rgb(170,80,65)));
        box.addView(gap(8));box.addView(age);box.addView(gap(8));box.addView(text("Height unit",13,INK));box.addView(heightMode);box.addView(cmInput);box.addView(feetRow);box.addView(gap(8));box.addView(weight);box.addView(gap(8));box.addView(text("Calculation profile",13,INK));box.addView(sex);box.addView(text("Usual activity",13,INK));box.addView(activity);
        // Saving parses and validates everything inside one try, and any parse failure shows the
        // same single message whichever field caused it. In feet mode, feet must be 3 to 7 and
        // inches 0 to under 12, and 5 ft 6 in becomes 66 × 2.54 = 167.64 cm. After conversion, age
        // must be 18 to 100, height 120 to 230 cm and weight 30 to 300 kg.
        new AlertDialog.Builder(this).setTitle("Your food profile").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Save estimate",(d,w)->{
            // The target is BMR = 10·kg + 6.25·cm − 5·age, plus 5 for the male calculation or
            // minus 161 for the female one, times the activity factor, rounded to the nearest 50.
            // Example: 30 years, 165 cm, 60 kg, female calculation gives 1,320.25; lightly active
            // × 1.375 gives 1,815.3; 1,815.3 / 50 rounds to 36, so the target is 1,800 kcal. The
            // four factors are parallel to the activity choices.
            try{int years=Integer.parseInt(age.getText().toString().trim());float h;if(heightMode.getSelectedItemPosition()==1){int ft=Integer.parseInt(feet.getText().toString().trim());float in=Float.parseFloat(inches.getText().toString().trim());if(ft<3||ft>7||in<0||in>=12)throw new IllegalArgumentException();h=(float)((ft*12+in)*2.54);}else h=Float.parseFloat(cmInput.getText().toString().trim());float kg=Float.parseFloat(weight.getText().toString().trim());if(years<18||years>100||h<120||h>230||kg<30||kg>300){Toast.makeText(this,"Please enter valid adult age, height and weight.",Toast.LENGTH_LONG).show();return;}double bmr=10*kg+6.25*h-5*years+(sex.getSelectedItemPosition()==1?5:-161);double[] factor={1.2,1.375,1.55,1.725};int target=(int)(Math.round((bmr*factor[activity.getSelectedItemPosition()])/50)*50);prefs.edit().putBoolean("food_profile_ready",true).putInt("food_age",years).putFloat("food_height",h).putInt("food_height_unit",heightMode.getSelectedItemPosition()).putFloat("food_weight",kg).putInt("food_sex",sex.getSelectedItemPosition()).putInt("food_activity",activity.getSelectedItemPosition()).putInt("food_target",target).apply();showFood();}catch(Exception ex){Toast.makeText(this,"Enter a valid height in cm or feet and inches.",Toast.LENGTH_LONG).show();}}).show();
    }

    /**
     * names and base are parallel arrays of 23 entries, with base holding kcal for one listed
     * serving. The last entry is the custom choice with base 0; selecting it shows the name and
     * calorie fields.
     */
    void foodDialog(){
        String[] names={"Samosa · 1 medium","Aloo tikki · 1 piece","Kachori · 1 medium","Pakora · 5 pieces","Poha · 1 bowl","Upma · 1 bowl","Idli · 2 pieces","Plain dosa · 1","Masala dosa · 1","Chapati/roti · 1 medium","Cooked rice · 1 cup","Dal · 1 bowl","Rajma · 1 bowl","Chole · 1 bowl","Vegetable sabzi · 1 bowl","Paneer curry · 1 bowl","Chicken curry · 1 bowl","Biryani · 1 plate","Tea with milk/sugar · 1 cup","Banana · 1 medium","Apple · 1 medium","Boiled egg · 1","Custom food"};
        int[] base={260,170,220,300,250,250,140,180,380,110,240,180,260,280,160,350,320,550,90,105,95,75,0};
        // The portion defaults to the second choice, 1 serving.
        LinearLayout box=form();Spinner list=choice(names),portion=choice(new String[]{"½ serving","1 serving","1½ servings","2 servings","3 servings"});portion.setSelection(1);EditText custom=input("Custom food name"),customCal=input("Calories for one serving");custom.setVisibility(View.GONE);customCal.setVisibility(View.GONE);customCal.setInputType(InputType.TYPE_CLASS_NUMBER);
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){boolean isCustom=pos==names.length-1;custom.setVisibility(isCustom?View.VISIBLE:View.GONE);customCal.setVisibility(isCustom?View.VISIBLE:View.GONE);}public void onNothingSelected(AdapterView<?> p){}});
        box.addView(text("Food",13,INK));box.addView(list);box.addView(text("Portion",13,INK));box.addView(portion);box.addView(custom);box.addView(customCal);box.addView(text("Estimates can differ with oil, recipe, restaurant and actual portion.",12,MUTED));
        // The kcal value is the base value times the portion multiplier, rounded, so a samosa at
        // 1½ servings is 260 × 1.5 = 390. The serve array must stay parallel to the portion
        // labels. Each entry is stored as "time|name · portion|kcal" and added before the old
        // text, so the diary lists the newest first; "|" and newline are the separators that
        // showFood and foodTotal split on, so in a custom name they become spaces.
        new AlertDialog.Builder(this).setTitle("Add food").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Add to diary",(d,w)->{int pos=list.getSelectedItemPosition();int baseKcal=base[pos];String name=names[pos];if(pos==names.length-1){name=custom.getText().toString().replaceAll("[|\\r\\n]+"," ").trim();try{baseKcal=Integer.parseInt(customCal.getText().toString().trim());}catch(Exception e){baseKcal=0;}}if(name.isEmpty()||baseKcal<=0){Toast.makeText(this,"Choose a listed food or enter custom calories.",Toast.LENGTH_LONG).show();return;}double[] serve={0.5,1,1.5,2,3};int kcal=(int)Math.round(baseKcal*serve[portion.getSelectedItemPosition()]);String old=prefs.getString("foods",""),line=new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new Date())+"|"+name+" · "+portion.getSelectedItem()+"|"+kcal;prefs.edit().putString("foods",line+(old.isEmpty()?"":"\n"+old)).apply();showFood();}).show();
    }


    /**
     * Suggests activity times for the kcal above the target, capped at 300. Minutes are the capped
     * kcal divided by a per-minute rate, rounded up. Being 350 over is charged as 300, giving 67
     * min of walking (300 / 4.5), 43 min of cycling (300 / 7) and 100 min of yoga (300 / 3), plus
     * the extra warning because 350 is above 300.
     */
    void addBalanceCard(int estimated) {
        LinearLayout special = card(Color.rgb(255, 242, 224));
        special.addView(text("A gentle way to rebalance", 20, INK));
        ((TextView) special.getChildAt(special.getChildCount()-1)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        special.addView(text("This is an estimate, not a debt. Do not skip meals or use exercise as punishment. You can return to your normal balanced routine.", 13, MUTED));
        int chargedKcal = Math.min(estimated, 300);
        int walk = (int) Math.ceil(chargedKcal / 4.5); // approximate brisk walking estimate
        int cycling = (int) Math.ceil(chargedKcal / 7.0);
        int yoga = (int) Math.ceil(chargedKcal / 3.0);
        special.addView(gap(8));
        special.addView(text("Optional activity equivalents for up to 300 kcal:", 14, INK));
        special.addView(text("• Comfortable brisk walk: about " + walk + " min\n• Easy cycling: about " + cycling + " min\n• Gentle yoga: about " + yoga + " min", 14, GREEN));
        if (estimated > 300) special.addView(text("The estimate is larger than one gentle session. Do not try to compensate all at once; spread normal movement across several days.", 13, Color.rgb(170, 80, 65)));
        special.addView(text("Actual energy use varies with body size, pace, fitness and health. Stop for pain, dizziness, chest pain or unusual breathlessness.", 12, MUTED));
        content.addView(special); content.addView(gap(12));
    }
    /**
     * Entries are joined with § and stored newest first. Each has five |-separated fields:
     * timestamp, title, body, trigger and what helped. A '~' in the body marks a line break, and
     * empty trigger or helped fields are left off the card.
     */
    void showJournal() {
        reset("Your private record", "Journal", "The same complete journal tools as the website, stored privately on this phone.");
        Button quick = button("✦  60-second mood check-in", FOREST);
        quick.setOnClickListener(x -> quickJournalDialog());
        content.addView(quick); content.addView(gap(10));
        LinearLayout row = new LinearLayout(this); Button diary = button("✎  Daily diary", GREEN); diary.setOnClickListener(x -> dailyDiaryDialog());
        Button cbt = button("◇  CBT record", GREEN); cbt.setOnClickListener(x -> cbtJournalDialog());
        row.addView(diary, new LinearLayout.LayoutParams(0, dp(58), 1)); row.addView(gapView(10)); row.addView(cbt, new LinearLayout.LayoutParams(0, dp(58), 1)); content.addView(row); content.addView(gap(18));

        String saved = prefs.getString("journal", "");
        if (saved.isEmpty()) { empty("Your journal is private", "Choose a check-in, daily diary, or guided CBT record."); return; }
        for (String line : saved.split("§")) {
            String[] p = line.split("\\|", -1);
            LinearLayout c = card(Color.WHITE); c.addView(text(p[0], 12, MUTED));
            TextView t = text(p.length > 1 ? p[1] : "Reflection", 18, INK); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setPadding(0, dp(5), 0, dp(8)); c.addView(t);
            c.addView(text(p.length > 2 ? p[2].replace("~", "\n") : "", 14, MUTED));
            if (p.length > 3 && !p[3].isEmpty()) c.addView(text("Trigger: " + p[3], 13, GREEN));
            if (p.length > 4 && !p[4].isEmpty()) c.addView(text("Helped: " + p[4], 13, GREEN));
            content.addView(c); content.addView(gap(10));
        }
    }
    /**
     * The slider runs 0 to 10 and starts at 5. The saved title combines feeling and intensity,
     * such as 'Low · 7/10', and trigger and helper go into their own fields.
     */
    void quickJournalDialog() {
        LinearLayout f = form();
        TextView level = text("Intensity: 5/10", 15, INK); SeekBar s = new SeekBar(this); s.setMax(10); s.setProgress(5);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar a,int p,boolean b){level.setText("Intensity: "+p+"/10");}public void onStartTrackingTouch(SeekBar a){}public void onStopTrackingTouch(SeekBar a){}});
        Spinner emotion = choice(new String[]{"Worried","Restless","Low","Irritated","Numb"});
        Spinner trigger = choice(new String[]{"Not sure","Work","Sleep","Health","Relationship"});
        Spinner helped = choice(new String[]{"Slow breathing","Short walk","Talk to someone","Rest","Professional support"});
        EditText note = input("Anything you want to put down? A few words are enough."); note.setMinLines(3);
        f.addView(level); f.addView(s); f.addView(text("Closest feeling", 13, INK)); f.addView(emotion); f.addView(text("What may have set it off?", 13, INK)); f.addView(trigger); f.addView(text("What might help next?", 13, INK)); f.addView(helped); f.addView(note);
        showJournalForm("60-second check-in", f, () -> saveJournalEntry(emotion.getSelectedItem() + " · " + s.getProgress() + "/10", note.getText().toString(), trigger.getSelectedItem().toString(), helped.getSelectedItem().toString()));
    }
    /**
     * The four answers are joined with '~' into one body, which showJournal splits back into
     * separate lines.
     */
    void dailyDiaryDialog() {
        LinearLayout f = form();
        EditText day = journalField(f, "How was your day?", "Write freely about what happened."); EditText gratitude = journalField(f, "Something you appreciated", "A person, moment, place, or small comfort."); EditText hardest = journalField(f, "A difficult moment", "What felt hard today?"); EditText care = journalField(f, "How did you care for yourself?", "Rest, food, movement, boundaries, or reaching out.");
        TextView mood = text("Overall mood: 5/10", 15, INK); SeekBar s = new SeekBar(this); s.setMax(10); s.setProgress(5); s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar a,int p,boolean b){mood.setText("Overall mood: "+p+"/10");}public void onStartTrackingTouch(SeekBar a){}public void onStopTrackingTouch(SeekBar a){}});
        f.addView(mood); f.addView(s);
        showJournalForm("Regular daily diary", f, () -> saveJournalEntry("Daily diary · " + s.getProgress() + "/10", "Day: " + day.getText() + "~Appreciated: " + gratitude.getText() + "~Difficult moment: " + hardest.getText() + "~Self-care: " + care.getText(), "", ""));
    }
    /**
     * The title combines the typed emotion with the intensity. Situation, thought, evidence and
     * balanced thought go into the body joined by '~', and fixed labels fill the trigger and
     * helped fields.
     */
    void cbtJournalDialog() {
        LinearLayout f = form(); f.addView(text("Look at the thought—not through it. Skip anything that feels unhelpful.", 13, MUTED));
        EditText situation = journalField(f, "1. What happened?", "Only the facts of the situation."); EditText thought = journalField(f, "2. What thought appeared automatically?", "For example: I won’t be able to handle this."); EditText emotion = journalField(f, "3. What emotion did you notice?", "Anxious, afraid, ashamed…"); EditText support = journalField(f, "4. What supports this thought?", "Facts—not guesses."); EditText against = journalField(f, "5. What does not support it?", "Exceptions, past coping, another view."); EditText balanced = journalField(f, "6. What is a kinder, balanced thought?", "What would you say to a friend?");
        TextView intensity = text("Emotion intensity now: 5/10", 15, INK); SeekBar s = new SeekBar(this); s.setMax(10); s.setProgress(5); s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar a,int p,boolean b){intensity.setText("Emotion intensity now: "+p+"/10");}public void onStartTrackingTouch(SeekBar a){}public void onStopTrackingTouch(SeekBar a){}});
        f.addView(intensity); f.addView(s);
        showJournalForm("Guided CBT thought record", f, () -> saveJournalEntry("CBT · " + emotion.getText() + " · " + s.getProgress() + "/10", "Situation: " + situation.getText() + "~Automatic thought: " + thought.getText() + "~Evidence for: " + support.getText() + "~Evidence against: " + against.getText() + "~Balanced thought: " + balanced.getText(), "CBT thought record", "Balanced perspective"));
    }
    /**
     * Plain dropdown spinner over the given labels; callers read back the selected position or
     * item.
     */
    Spinner choice(String[] items) { Spinner s=new Spinner(this); s.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)); return s; }
    EditText journalField(LinearLayout parent, String label, String hint) { TextView t=text(label,14,INK); t.setPadding(0,dp(10),0,0); parent.addView(t); EditText e=input(hint); e.setMinLines(2); parent.addView(e); return e; }
    /**
     * The Save button's listener is replaced after the dialog shows, so the dialog closes only
     * through this code, after the entry has been saved and the journal redrawn.
     */
    void showJournalForm(String title, LinearLayout inner, Runnable save) { ScrollView sv=new ScrollView(this); sv.addView(inner); AlertDialog d=new AlertDialog.Builder(this).setTitle(title).setView(sv).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create(); d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(y -> { save.run(); d.dismiss(); showJournal(); })); d.show(); }

    /**
     * Replaces the separators that showJournal splits on: '|' becomes '/', and '§' becomes a space
     * in the title and body. The trigger and helped fields get only the '|' replacement. The entry
     * goes in front, with a '§' only when older entries exist, and a journal reward is claimed.
     */
    void saveJournalEntry(String title, String body, String trigger, String helped) {
        String t=title.replace("|","/").replace("§"," "), b=body.replace("|","/").replace("§"," ");
        String old=prefs.getString("journal",""); String entry=new SimpleDateFormat("EEE, d MMM · h:mm a", Locale.getDefault()).format(new Date())+"|"+t+"|"+b+"|"+trigger.replace("|","/")+"|"+helped.replace("|","/"); prefs.edit().putString("journal", entry+(!old.isEmpty()?"§"+old:"")).apply(); claimReward("journal", "journal_entry");
    }
    /**
     * Shows the saved growth photo from its content URI, if there is one. A failure to load it is
     * ignored, and the rest of the card is still drawn.
     */
    void showPlant() {
        reset("Extra care project", "Plant care", "Observe, photograph, and care for something living without needing perfect results.");
        String uri = prefs.getString("plant_photo", "");
        if (!uri.isEmpty()) { ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); try{img.setImageURI(Uri.parse(uri));}catch(Exception ignored){} img.setBackground(bg(MINT,24)); content.addView(img, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210))); content.addView(gap(12)); }
        // The photo button opens the system document picker with request code 42, which
        // onActivityResult handles. The note button's label promises 15 points, and
        // plantNoteDialog adds them to plant_points.
        LinearLayout c = card(Color.WHITE); TextView name = text(prefs.getString("plant_name","My plant"), 22, INK); name.setTypeface(Typeface.DEFAULT, Typeface.BOLD); c.addView(name); TextView note = text(prefs.getString("plant_note","Add the first growth observation."), 14, MUTED); note.setPadding(0,dp(7),0,dp(14)); c.addView(note); Button p=button(uri.isEmpty()?"Add growth photo":"Update growth photo", GREEN); p.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i,42);}); c.addView(p); Button n=new Button(this); n.setAllCaps(false); n.setText("Write growth note · +15 points"); n.setOnClickListener(v->plantNoteDialog()); c.addView(n); content.addView(c);
    }
    /**
     * Each save overwrites the name and note and adds 15 to plant_points, which showInsights
     * includes in its points figure.
     */
    void plantNoteDialog() { LinearLayout f=form(); EditText name=input("Plant name"); name.setText(prefs.getString("plant_name","My plant")); EditText note=input("New leaf, height, soil, watering…"); note.setMinLines(3); f.addView(name); f.addView(gap(10)); f.addView(note); new AlertDialog.Builder(this).setTitle("Plant check-in").setView(f).setPositiveButton("Save",(d,w)->{prefs.edit().putString("plant_name",name.getText().toString()).putString("plant_note",note.getText().toString()).putInt("plant_points",prefs.getInt("plant_points",0)+15).apply();showPlant();}).setNegativeButton("Cancel",null).show(); }
    /**
     * Request 700 clears the essential-session flag and, if a detox is still running, brings the
     * block screen back to the front, reusing an existing instance. Request 42 takes persistable
     * read permission so the photo URI can still be opened after a restart; if that step throws,
     * the URI is saved anyway.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == 700) { prefs.edit().putBoolean("detox_essential_session", false).apply(); if (prefs.getBoolean("detox_active", false) && prefs.getLong("detox_until", 0) > System.currentTimeMillis()) startActivity(new Intent(this, DetoxBlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)); return; } if (requestCode==42 && resultCode==RESULT_OK && data!=null && data.getData()!=null){try{getContentResolver().takePersistableUriPermission(data.getData(),Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){} prefs.edit().putString("plant_photo",data.getData().toString()).apply(); showPlant();}
    }

    /**
     * The suggestion changes weekly: days since the epoch, divided by 7, modulo 5. Day 20,000, for
     * example, is week 2,857, which gives index 2, the third recipe. Weeks are counted in UTC, so
     * the pick changes at the same instant everywhere, not at local midnight. Any stored diet
     * other than 'Vegetarian' uses the non-vegetarian list.
     */
    void showCooking() {
        reset("One enjoyable task", "Weekly cooking", "Choose a manageable Indian recipe. The goal is engagement, not perfection.");
        String diet=prefs.getString("diet","Vegetarian");
        String[] veg={"Vegetable poha","Moong dal khichdi","Paneer bhurji with roti","Vegetable pulao","Idli and sambar"}, non={"Egg bhurji with roti","Simple chicken curry","Fish curry and rice","Chicken pulao","Egg curry"}; String pick=(diet.equals("Vegetarian")?veg:non)[(int)(System.currentTimeMillis()/86400000L/7)%5];
        LinearLayout c=card(Color.rgb(255,242,224)); c.addView(eyebrow(diet + " suggestion")); TextView t=text(pick,25,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(0,dp(12),0,dp(7)); c.addView(t); c.addView(text("Make it once this week. A simpler version still counts.",14,MUTED)); content.addView(c); content.addView(gap(12));
        // Storing the preference and rebuilding shows the other list's recipe for the same week.
        Button b=button("Choose food preference",GREEN); b.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Weekly cooking preference").setItems(new String[]{"Vegetarian","Non-vegetarian"},(d,w)->{prefs.edit().putString("diet",w==0?"Vegetarian":"Non-vegetarian").apply();showCooking();}).show()); content.addView(b);
    }
    /**
     * Three gates in order: a signed-in account, then the stored consent flag, then a live load
     * from the server. The loading text stays until the reply arrives.
     */
    void showCommunity() {
        reset("Anonymous peer support", "Stillpoint Circle", "Live, text-only community. No photos, phone numbers, emails, links, usernames, or addresses.");
        if (!ServerApi.signedIn(this)) {
            LinearLayout c=card(MINT); TextView t=text("Two-step sign-in required",21,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); c.addView(t); c.addView(text("Community needs a verified account to reduce impersonation. Your private records do not need to sync.",14,MUTED)); Button b=button("Open Account & Sync",FOREST); b.setOnClickListener(v->showOnlineSync()); c.addView(gap(10)); c.addView(b); content.addView(c); return;
        }
        if (!prefs.getBoolean("community_terms_accepted", false)) { showCommunityConsent(); return; }
        Button post=button("+ Share safely",FOREST); post.setOnClickListener(v->communityDialog()); content.addView(post); content.addView(gap(10)); content.addView(text("Loading live circle…",14,MUTED));
        // The local consent flag only mirrors the server. If the server reports that consent is
        // required, the flag is cleared and the consent card is shown instead of the feed. A reply
        // that arrives after another screen has replaced this one is dropped.
        View shown=content.getChildAt(0);
        // renderCommunity must run before renderGroups, because it calls reset and clears the
        // column; renderGroups only appends the rooms section below the feed.
        ServerApi.get(this, "/community", (r, e) -> { if (content.getChildAt(0) != shown) return; if (e != null) { if ("community_consent_required".equals(e)) { prefs.edit().putBoolean("community_terms_accepted", false).apply(); showCommunityConsent(); return; } Toast.makeText(this,e,Toast.LENGTH_LONG).show(); return; } renderCommunity(r); renderGroups(r); });
    }
    /**
     * Both boxes must be ticked before the consent call is made. The local flag is set only after
     * the server accepts, and showCommunity then loads the feed. A failure while building the JSON
     * shows its message in a toast.
     */
    void showCommunityConsent() { LinearLayout c=card(Color.rgb(255, 242, 224)); TextView t=text("Before joining Stillpoint Circle",21,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); c.addView(t); c.addView(text("Circle is for adults aged 18 or older. Private chat needs mutual consent. Never share contact details, links, photos, addresses, threats, self-harm instructions, sexual content, or medical misinformation. You can report and block unsafe members.",14,MUTED)); CheckBox age=new CheckBox(this); age.setText("I confirm that I am 18 or older"); CheckBox rules=new CheckBox(this); rules.setText("I accept the Community Rules and Terms"); c.addView(age); c.addView(rules); Button read=button("Read full Terms",GREEN); read.setOnClickListener(v->openWebPage("https://app.example/terms")); Button enter=button("Agree and enter Circle",FOREST); enter.setOnClickListener(v->{ if(!age.isChecked()||!rules.isChecked()){Toast.makeText(this,"Both confirmations are required.",Toast.LENGTH_LONG).show();return;} try{ServerApi.post(this,"/community/consent",new JSONObject().put("accept_terms",true).put("confirm_age_18",true),(r,e)->{if(e!=null){Toast.makeText(this,e,Toast.LENGTH_LONG).show();return;}prefs.edit().putBoolean("community_terms_accepted",true).apply();showCommunity();});}catch(Exception ex){Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();} }); c.addView(read); c.addView(gap(8)); c.addView(enter); content.addView(c); }

    /**
     * Rebuilds the screen from the server reply: first the chats, then the posts. A missing array
     * counts as empty, and with no posts the empty card ends the method.
     */
    void renderCommunity(JSONObject data){
        reset("Anonymous peer support", "Stillpoint Circle", "A quieter place to be heard, connect gently, and support one another safely.");
        LinearLayout hero = card(FOREST); LinearLayout live=new LinearLayout(this);live.setGravity(Gravity.CENTER_VERTICAL);live.addView(text("●",13,Color.rgb(112,220,172)));TextView l=text("  CIRCLE IS LIVE",12,Color.rgb(190,222,208));l.setTypeface(Typeface.DEFAULT,Typeface.BOLD);live.addView(l);hero.addView(live);
        TextView h=text("You do not have to explain everything.",22,Color.WHITE);h.setTypeface(Typeface.DEFAULT,Typeface.BOLD);h.setPadding(0,dp(12),0,dp(5));hero.addView(h);hero.addView(text("Share one honest moment, or simply read. Identities stay anonymous and private conversations require consent.",14,Color.rgb(207,226,218)));
        Button share=button("✦  Share a reflection",GREEN);share.setOnClickListener(v->communityDialog());hero.addView(gap(14));hero.addView(share);content.addView(hero);
        JSONArray chats=data.optJSONArray("chats");
        // Each chat captures its own id for its buttons. Accepted chats open on tap; pending chats
        // that await this user's answer get Accept and Not now buttons.
        if(chats!=null&&chats.length()>0){content.addView(gap(18));TextView st=text("Conversations",20,INK);st.setTypeface(Typeface.DEFAULT,Typeface.BOLD);content.addView(st);content.addView(text("Private only after both people agree",12,MUTED));
            for(int i=0;i<chats.length();i++){JSONObject c=chats.optJSONObject(i);long id=c.optLong("id");String status=c.optString("status");LinearLayout chat=card(Color.WHITE);LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);TextView av=communityAvatar(c.optString("peer_alias","Anonymous peer"),Color.rgb(220,240,227));row.addView(av,new LinearLayout.LayoutParams(dp(52),dp(52)));
                // A width of 0 with weight 1 makes the middle column take the remaining row width.
                LinearLayout mid=new LinearLayout(this);mid.setOrientation(LinearLayout.VERTICAL);TextView n=text(c.optString("peer_alias","Anonymous peer"),16,INK);n.setTypeface(Typeface.DEFAULT,Typeface.BOLD);mid.addView(n);mid.addView(text(status.equals("accepted")?"Private chat · text only":"Waiting for mutual consent",12,MUTED));row.addView(mid,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
                if(status.equals("accepted")){TextView arrow=text("›",30,GREEN);arrow.setGravity(Gravity.CENTER);row.addView(arrow,new LinearLayout.LayoutParams(dp(44),dp(48)));row.setOnClickListener(v->openCommunityChat(id,c.optString("peer_alias","Anonymous peer")));}
                // Accept and Not now both post to the request's respond path, and the feed reloads
                // on success.
                chat.addView(row);if(status.equals("pending")&&c.optBoolean("needs_response")){LinearLayout actions=new LinearLayout(this);actions.setPadding(0,dp(10),0,0);Button no=button("Not now",Color.rgb(112,119,116));no.setTextSize(12);no.setOnClickListener(v->respondChat(id,false));Button yes=button("Accept",GREEN);yes.setTextSize(12);yes.setOnClickListener(v->respondChat(id,true));actions.addView(no,new LinearLayout.LayoutParams(0,dp(48),1f));actions.addView(gap(8));actions.addView(yes,new LinearLayout.LayoutParams(0,dp(48),1f));chat.addView(actions);}content.addView(chat);content.addView(gap(8));}}
        content.addView(gap(18));LinearLayout heading=new LinearLayout(this);heading.setGravity(Gravity.CENTER_VERTICAL);TextView posts=text("Circle reflections",20,INK);posts.setTypeface(Typeface.DEFAULT,Typeface.BOLD);heading.addView(posts,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));TextView tag=text("TEXT ONLY",10,GREEN);tag.setTypeface(Typeface.DEFAULT,Typeface.BOLD);tag.setGravity(Gravity.CENTER);tag.setBackground(bg(MINT,99));heading.addView(tag,new LinearLayout.LayoutParams(dp(82),dp(34)));content.addView(heading);
        content.addView(text("Recent moments shared by anonymous members",12,MUTED));JSONArray arr=data.optJSONArray("posts");if(arr==null||arr.length()==0){empty("The circle is quiet", "Be the first to share a safe reflection.");return;}
        // Posts by others get a menu for reporting and blocking, while the user's own posts carry
        // a YOU tag instead. Only posts by others offer the private-connect button.
        for(int i=0;i<arr.length();i++){JSONObject p=arr.optJSONObject(i);long id=p.optLong("id");String alias=p.optString("alias","Anonymous"),emotion=p.optString("emotion","Present");LinearLayout post=card(Color.WHITE);LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.addView(communityAvatar(alias,emotionColor(emotion)),new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout mid=new LinearLayout(this);mid.setOrientation(LinearLayout.VERTICAL);TextView name=text(alias,15,INK);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);mid.addView(name);mid.addView(text(emotionIcon(emotion)+"  "+emotion,12,emotionColor(emotion)));top.addView(mid,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));if(!p.optBoolean("mine")){Button more=new Button(this);more.setText("⋮");more.setTextSize(23);more.setTextColor(MUTED);more.setBackgroundColor(Color.TRANSPARENT);more.setOnClickListener(v->communitySafetyMenu(id));top.addView(more,new LinearLayout.LayoutParams(dp(48),dp(48)));}else{TextView you=text("YOU",10,GREEN);you.setTypeface(Typeface.DEFAULT,Typeface.BOLD);you.setGravity(Gravity.CENTER);you.setBackground(bg(MINT,99));top.addView(you,new LinearLayout.LayoutParams(dp(52),dp(32)));}post.addView(top);
                // Shows the first ten characters of created_at when it is at least 16 long,
                // otherwise 'Shared recently'.
                TextView body=text(p.optString("body"),16,INK);body.setLineSpacing(0,1.18f);body.setPadding(0,dp(14),0,dp(12));post.addView(body);LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.CENTER_VERTICAL);String created=p.optString("created_at");actions.addView(text(created.length()>=16?created.substring(0,10):"Shared recently",11,MUTED),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
                // The connection request is tied to the post id, not to a member id; a chat opens
                // only once the other side accepts.
                if(!p.optBoolean("mine")){Button connect=button("Connect privately",GREEN);connect.setTextSize(11);connect.setMinHeight(dp(42));connect.setOnClickListener(v->ServerApi.post(this,"/community/requests",json("post_id",id),(r,e)->Toast.makeText(this,e==null?"Request sent. Chat opens only if accepted.":e,Toast.LENGTH_LONG).show()));actions.addView(connect,new LinearLayout.LayoutParams(dp(154),dp(44)));}
                post.addView(actions);content.addView(post);content.addView(gap(10));}
    }

    /**
     * Uses the upper-cased first character of the alias, or a star when the alias is empty.
     */
    TextView communityAvatar(String alias,int color){TextView av=text(alias.isEmpty()?"✦":alias.substring(0,1).toUpperCase(Locale.getDefault()),18,INK);av.setTypeface(Typeface.DEFAULT,Typeface.BOLD);av.setGravity(Gravity.CENTER);av.setBackground(bg(color,99));return av;}
    /**
     * Known emotions map to an icon here and a colour below. Anything else gets the plain circle
     * and GREEN.
     */
    String emotionIcon(String e){return "Hopeful".equals(e)?"☀":"Anxious".equals(e)?"≈":"Low".equals(e)?"☾":"Proud".equals(e)?"✦":"Learning".equals(e)?"↗":"○";}
    int emotionColor(String e){return "Hopeful".equals(e)?Color.rgb(181,117,30):"Anxious".equals(e)?Color.rgb(120,84,153):"Low".equals(e)?Color.rgb(74,108,139):"Proud".equals(e)?Color.rgb(29,128,102):GREEN;}
    /**
     * Reporting picks a reason and posts it against the post id. Blocking also goes through the
     * post id and reloads the feed only on success.
     */
    void communitySafetyMenu(long postId){new AlertDialog.Builder(this).setTitle("Community safety").setItems(new String[]{"Report this reflection","Block this member"},(d,which)->{if(which==0){String[] reasons={"Unsafe or harmful","Contact details or spam","Harassment","Medical misinformation"};new AlertDialog.Builder(this).setTitle("Why are you reporting this?").setItems(reasons,(dialog,choice)->ServerApi.post(this,"/community/posts/"+postId+"/report",json("reason",reasons[choice]),(r,e)->Toast.makeText(this,e==null?"Thank you. Our safety team will review it.":e,Toast.LENGTH_LONG).show())).show();}else{new AlertDialog.Builder(this).setTitle("Block this member?").setMessage("Their posts disappear and private-chat connections are stopped.").setNegativeButton("Cancel",null).setPositiveButton("Block",(dialog,choice)->ServerApi.post(this,"/community/posts/"+postId+"/block",new JSONObject(),(r,e)->{Toast.makeText(this,e==null?"Member blocked.":e,Toast.LENGTH_LONG).show();if(e==null)showCommunity();})).show();}}).show();}
    /**
     * Builds a one-key JSON object and returns an empty one if put throws, so callers never have
     * to handle the exception.
     */
    JSONObject json(String key,Object value){try{return new JSONObject().put(key,value);}catch(Exception e){return new JSONObject();}}
    /**
     * Needs at least three characters after trimming. Errors from the server or from building the
     * JSON appear on the field, and the dialog stays open because its Share listener is replaced
     * after show.
     */
    void communityDialog(){LinearLayout g=form();Spinner e=choice(new String[]{"Hopeful","Anxious","Low","Proud","Learning"});EditText body=input("What did you feel, try, or learn?");body.setMinLines(4);g.addView(e);g.addView(gap(10));g.addView(body);AlertDialog d=new AlertDialog.Builder(this).setTitle("Share anonymously").setView(g).setNegativeButton("Cancel",null).setPositiveButton("Share",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String text=body.getText().toString().trim();if(text.length()<3){body.setError("Write a few words first.");return;}try{ServerApi.post(this,"/community/posts",new JSONObject().put("emotion",e.getSelectedItem()).put("body",text),(r,err)->{if(err!=null){body.setError(err);return;}d.dismiss();showCommunity();});}catch(Exception ex){body.setError(ex.getMessage());}}));d.show();}
    /**
     * Shows the server error if there is one, otherwise the outcome, and reloads the feed on
     * success.
     */
    void respondChat(long id,boolean accept){ServerApi.post(this,"/community/requests/"+id+"/respond",json("accept",accept),(r,e)->{Toast.makeText(this,e!=null?e:accept?"Chat accepted.":"Request declined.",Toast.LENGTH_LONG).show();if(e==null)showCommunity();});}
    /**
     * A private chat reads and sends on the same path.
     */
    void openCommunityChat(long id,String name){openMessageScreenV2("Chat with "+name,"/community/chats/"+id,"/community/chats/"+id,"/community/chats/"+id+"/typing");}
    /**
     * Counts ticks on task_0 to task_7 only, entries in the journal and in foods, and points as
     * those ticks times 10 plus plant_points. The banked care balance is not part of that figure,
     * and food entries are counted over every line stored under foods.
     */
    void showInsights(){reset("Patterns, not predictions","Your insights","A private overview of what you have recorded on this device.");int tasks=0;for(int i=0;i<8;i++)if(prefs.getBoolean("task_"+i,false))tasks++;int journal=prefs.getString("journal","").isEmpty()?0:prefs.getString("journal","").split("§").length;int food=prefs.getString("foods","").isEmpty()?0:prefs.getString("foods","").split("\\n").length;int points=tasks*10+prefs.getInt("plant_points",0);addMenuGrid(content,statCard(tasks+"/8","Activities","Small actions completed"),statCard(String.valueOf(journal),"Journal","Reflections saved"));addMenuGrid(content,statCard(String.valueOf(food),"Food entries","Recorded today"),statCard(String.valueOf(points),"Kindness points","Care, not competition"));LinearLayout card=card(FOREST);TextView h=text("A gentle observation",19,Color.WHITE);h.setTypeface(Typeface.DEFAULT,Typeface.BOLD);card.addView(h);TextView p=text(tasks>0?"You have already taken supportive actions. Repeating what helped can make it easier to remember next time.":"Start with one small activity. Progress appears here without judgment.",14,Color.rgb(207,224,217));p.setPadding(0,dp(8),0,0);card.addView(p);content.addView(card);}
    LinearLayout statCard(String number,String title,String body){LinearLayout c=card(Color.WHITE);TextView n=text(number,27,GREEN);n.setTypeface(Typeface.DEFAULT,Typeface.BOLD);c.addView(n);TextView t=text(title,16,INK);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setPadding(0,dp(7),0,dp(4));c.addView(t);c.addView(text(body,12,MUTED));return c;}
    /**
     * Each card opens showYogaPractice with a title that is also the key for hindiGuide, so these
     * titles must match its cases exactly. A title without a match gets the general Hindi
     * instruction.
     */
    void yoga(){reset("Move and breathe without forcing","Yoga & pranayama","Beginner practices for wellbeing. Choose a comfortable position and skip anything that feels painful, dizzying, or distressing.");
        LinearLayout safety=card(Color.rgb(255,242,224));TextView sh=text("Before you begin",18,INK);sh.setTypeface(Typeface.DEFAULT,Typeface.BOLD);safety.addView(sh);safety.addView(text("Use normal, gentle breathing. No breath-holding or forceful breathing. Stop for pain, faintness, chest pain, unusual breathlessness, or worsening symptoms. Pregnancy, recent surgery, balance problems, heart or blood-pressure conditions may require professional guidance.",13,MUTED));content.addView(safety);
        content.addView(gap(12));TextView pHead=text("Gentle pranayama",20,INK);pHead.setTypeface(Typeface.DEFAULT,Typeface.BOLD);content.addView(pHead);
        addMenuGrid(content,menuCard("↔","Anulom Vilom","Alternate nostril breathing · 5 gentle rounds",MINT,v->showYogaPractice("Anulom Vilom · 5 rounds","Sit comfortably with your head and spine easy and upright.\n\n1. Close the right nostril gently and inhale through the left.\n2. Close the left, open the right, and exhale.\n3. Inhale through the right.\n4. Close the right, open the left, and exhale.\n\nThat is one round. Keep inhalation and exhalation easy and equal. Do not hold the breath. Stop if dizzy or uncomfortable. Seek professional guidance first with significant heart or blood-pressure conditions, vertigo, recurrent nosebleeds, epilepsy, migraine, pregnancy, or recent stroke/hernia/ulcer concerns.")),menuCard("≈","Bhramari","Soft humming exhale · 5 rounds",Color.rgb(238,231,250),v->showYogaPractice("Bhramari · 5 rounds","Sit comfortably and relax the jaw.\n\n1. Inhale gently through the nose.\n2. Exhale slowly with a soft, comfortable humming sound.\n3. Notice the vibration around the lips and face.\n\nDo not press inside the ears and do not force a long exhale. Stop if the sound or vibration feels distressing.")));
        addMenuGrid(content,menuCard("◌","Breath awareness","Natural breathing · 2 minutes",Color.WHITE,v->showYogaPractice("Natural breath awareness · 2 minutes","Let the breath move naturally. Notice where you feel it most clearly—nose, chest, or abdomen. When attention wanders, gently return. There is no need to breathe deeply or perfectly.")),menuCard("↓","Longer exhale","Comfortable inhale, easy longer exhale · 1 minute",MINT,v->showYogaPractice("Gentle longer exhale · 1 minute","Breathe in comfortably, then let the exhale be slightly longer without strain. If counting helps, try 3 in and 4 out. Return to normal breathing immediately if light-headed.")));
        TextView aHead=text("Gentle asanas",20,INK);aHead.setTypeface(Typeface.DEFAULT,Typeface.BOLD);aHead.setPadding(0,dp(14),0,0);content.addView(aHead);
        addMenuGrid(content,menuCard("↟","Tadasana","Supported mountain pose · 1 minute",Color.WHITE,v->showYogaPractice("Tadasana · supported mountain","Stand near a wall or chair. Place feet comfortably apart, soften the knees, lengthen upward without stiffening, and let shoulders settle. Take five natural breaths. Sit instead if balance is uncertain.")),menuCard("⌁","Marjariasana","Chair cat–cow · 1 minute",MINT,v->showYogaPractice("Chair cat–cow · 6 slow rounds","Sit with feet flat and hands on thighs. Inhale and gently open the chest. Exhale and softly round the upper back. Keep the movement small and pain-free; avoid forcing the neck or lower back.")));
        addMenuGrid(content,menuCard("☾","Shashankasana","Supported child’s rest · 1 minute",Color.rgb(238,231,250),v->showYogaPractice("Supported child’s rest","From a chair, place forearms on a table and rest the head on folded arms if comfortable. Breathe naturally for up to one minute. Avoid deep folding with dizziness, uncontrolled blood pressure, glaucoma, pregnancy discomfort, or recent abdominal surgery.")),menuCard("⌣","Makarasana","Crocodile rest · 2 minutes",Color.WHITE,v->showYogaPractice("Makarasana · crocodile rest","Lie on the front only if comfortable, resting the forehead on folded arms and allowing the back to soften. Keep breathing natural. Choose side-lying or seated rest during pregnancy, breathing difficulty, or when lying prone is uncomfortable.")));
        addMenuGrid(content,menuCard("⌒","Setu Bandhasana","Gentle supported bridge · 3 rounds",MINT,v->showYogaPractice("Gentle bridge · 3 rounds","Lie on the back with knees bent and feet flat. Exhale, gently lift the hips only as far as comfortable, breathe normally, then lower slowly. Skip with acute back/neck pain, recent surgery, pregnancy restrictions, dizziness, or if getting to the floor is unsafe.")),menuCard("◇","Vakrasana","Easy seated twist · both sides",Color.WHITE,v->showYogaPractice("Easy seated twist","Sit tall on a chair with feet flat. Place one hand on the opposite thigh and turn gently from the upper body. Keep hips facing forward, breathe normally, then change sides. Do not force; skip with acute spinal pain or recent abdominal/spinal surgery.")));
        addMenuGrid(content,menuCard("—","Shavasana","Rest with eyes open or closed · 3 minutes",Color.rgb(238,231,250),v->showYogaPractice("Shavasana · supported rest","Lie comfortably with support under the knees, or sit supported in a chair. Keep eyes open if closing them feels unsafe. Notice contact with the surface and allow breathing to remain natural. During later pregnancy, use a side-lying or supported position.")),menuCard("◎","Five-minute sequence","Chair-safe movement and breathing",MINT,v->showYogaPractice("Five-minute calm yoga","1 minute: chair mountain and feet grounding.\n1 minute: shoulder rolls.\n1 minute: chair cat–cow.\n1 minute: seated side stretch, both sides.\n1 minute: natural breath awareness.\n\nMove slowly and skip any step that is uncomfortable.")));
    }
    /**
     * Yoga cards open the animated coach; that coach's details button leads on to the text guide.
     */
    void showYogaPractice(String title,String text){animatedYogaPractice(title,text);}


    /**
     * Twelve exercise cards in six rows. The title passed to showMindfulPractice is the hindiGuide
     * key, and several differ from the card label, such as 'Feet-and-hands grounding' for the
     * 'Feet and hands' card.
     */
    void mindfulness() { reset("A calm voice, one step at a time", "Mindfulness coach", "Choose a short offline exercise. The voice instructor speaks each step and leaves quiet space to practise."); LinearLayout intro=card(MINT); TextView heading=text("Your choice and control", 18, INK); heading.setTypeface(Typeface.DEFAULT,Typeface.BOLD); intro.addView(heading); intro.addView(text("Keep eyes open or closed. Pause, stop, or switch exercises whenever you wish. Mindfulness does not suit everyone; stop if it increases distress or disconnection.",13,MUTED)); content.addView(intro); content.addView(gap(12)); LinearLayout a=menuCard("•", "One-minute arrival", "Feet, chair and natural breath", Color.WHITE, v->showMindfulPractice("One-minute arrival", "Find a comfortable position. Feel both feet or another point of support. Notice the chair or surface holding you. Let your shoulders soften. Notice one natural breath. If attention wanders, gently return to contact with the ground.")); LinearLayout b=menuCard("▣", "Feet and hands", "Strong physical grounding · 90 seconds", MINT, v->showMindfulPractice("Feet-and-hands grounding", "Press both feet gently into the floor. Notice pressure in the soles. Release. Now press the palms together softly. Notice warmth and pressure. Release. Look around and name one place, one colour, and one sound. You are choosing what to notice right now.")); addMenuGrid(content,a,b); LinearLayout c=menuCard("◉", "Three-senses reset", "Sound, touch and sight · 3 minutes", Color.rgb(238,231,250), v->showMindfulPractice("Three-senses reset", "For the first minute, notice sounds near and far without judging them. Next, notice contact points in the body: feet, hands, and clothing. Finally, look for colours, shapes, and light around you. There is nothing to perform perfectly.")); LinearLayout d=menuCard("✎", "Notice and name", "Step back from a difficult thought · 2 minutes", Color.WHITE, v->showMindfulPractice("Notice and name", "Silently say: I notice anxiety is here. Then say: I notice my mind is giving me a difficult thought. Name it gently: worry, memory, planning, or self-criticism. A thought is an event in the mind, not a command or guaranteed prediction. Return attention to your feet.")); addMenuGrid(content,c,d); LinearLayout e=menuCard("⌁", "Mini body scan", "Jaw to feet · 4 minutes", MINT, v->showMindfulPractice("Mini body scan", "Notice the jaw without forcing it to relax. Notice the shoulders. Notice both hands. Notice the stomach and back. Notice the legs. Notice both feet. At each area, allow sensations to be present, then move on. Skip any area that feels overwhelming.")); LinearLayout f=menuCard("↕", "Muscle release", "Gentle tense and release · 4 minutes", Color.rgb(255,242,224), v->showMindfulPractice("Progressive muscle release", "Gently tighten both hands for three seconds, then release. Lift the shoulders gently for three seconds, then release. Press the feet down for three seconds, then release. Tighten the legs only slightly, then release. Never tense a painful or injured area, and keep breathing normally.")); addMenuGrid(content,e,f); LinearLayout g=menuCard("☁", "Thought clouds", "Label and let thoughts move · 2 minutes", Color.WHITE, v->showMindfulPractice("Thought clouds", "When a thought appears, give it a simple label: worry, memory, planning, or judgement. Imagine allowing it to move on without pushing it away and without following it. Return to one sound or one point of contact in the body.")); LinearLayout h=menuCard("♡", "Self-kindness pause", "Supportive inner voice · 90 seconds", MINT, v->showMindfulPractice("Self-kindness pause", "Say gently: This is a difficult moment. Difficult feelings are part of being human. I do not need to solve everything right now. Ask: what is one small caring step I can take in the next five minutes?")); addMenuGrid(content,g,h); LinearLayout i=menuCard("↟", "Mindful walk", "Slow, safe walking · 5 minutes", Color.rgb(238,231,250), v->showMindfulPractice("Mindful walking", "Walk only in a safe place, not while driving or crossing roads. Notice one foot lifting, moving, and touching down. Notice colours and sounds around you. Let the pace be natural. If balance is uncertain, practise seated foot movements instead.")); LinearLayout j=menuCard("☾", "Sleep wind-down", "No achievement required · 5 minutes", Color.WHITE, v->showMindfulPractice("Sleep wind-down", "Settle in a safe resting position. Notice the surface supporting you. Let breathing stay natural. Relax effort around the eyes and jaw if comfortable. When thoughts arrive, label them thinking and return to support beneath the body. The goal is rest, not forcing sleep.")); addMenuGrid(content,i,j); LinearLayout k=menuCard("◇", "Safe-place orientation", "Present-time safety cues · 2 minutes", MINT, v->showMindfulPractice("Present-time orientation", "Keep your eyes open. Name where you are, the current day, and one person or resource you can contact. Notice two neutral objects and one exit. Feel your feet. Remind yourself: I am orienting to what is here now. Skip imagery if it feels uncomfortable.")); LinearLayout l=menuCard("✓", "Five-minute practice", "Arrival, senses and kindness", Color.rgb(255,242,224), v->showMindfulPractice("Five-minute mindfulness", "Feel your feet and support beneath you. Notice three sounds. Notice three body contact points. Label one thought without arguing with it. Take a natural breath. Finish by choosing one small kind action for the next few minutes.")); addMenuGrid(content,k,l); }
    /**
     * Mindfulness practices count into mindfulness_sessions, and guidedPractice adds the safety
     * note below the guide.
     */
    void showMindfulPractice(String title, String guide) { guidedPractice(title, guide, "This is a wellbeing practice, not diagnosis, emergency support, or a replacement for professional care.", "mindfulness_sessions"); }
    /**
     * Shows the guide in the chosen language and can speak it. The choice is saved as English,
     * Hindi or Bilingual, and any other stored value opens as Bilingual. Mark practised increments
     * counterKey and claims a reward keyed practice_<counterKey>. The voice stops on marking, on
     * Stop and on any dismissal.
     */
    void guidedPractice(String title, String guide, String safety, String counterKey) { LinearLayout layout=form(); String hindiGuide=hindiGuide(title); Spinner language=choice(new String[]{"English","हिंदी","Bilingual · English + हिंदी"}); String saved=prefs.getString("instructor_language","Bilingual"); language.setSelection(saved.equals("English")?0:saved.equals("Hindi")?1:2); layout.addView(text("Voice instructor language",13,INK)); layout.addView(language); layout.addView(gap(8)); ScrollView scroll=new ScrollView(this); TextView text=text("",15,INK); text.setPadding(0,0,0,dp(10)); scroll.addView(text); layout.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(350))); Runnable show=()->{String m=guide; int p=language.getSelectedItemPosition(); if(p==1)m=hindiGuide; else if(p==2)m=guide+"\n\nहिंदी निर्देश\n"+hindiGuide; text.setText(m+"\n\n"+safety); }; language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long l){prefs.edit().putString("instructor_language",i==0?"English":i==1?"Hindi":"Bilingual").apply(); show.run();}public void onNothingSelected(AdapterView<?> p){}}); show.run(); Button speak=button("▶ Start voice instructor",FOREST); Button stop=button("■ Stop voice",GREEN); layout.addView(speak); layout.addView(gap(8)); layout.addView(stop); AlertDialog d=new AlertDialog.Builder(this).setTitle(title).setView(layout).setNegativeButton("Close",null).setPositiveButton("Mark practised",null).create(); speak.setOnClickListener(v->{speakGuided(guide,hindiGuide,language.getSelectedItemPosition()); speak.setText("↻ Restart voice instructor");}); stop.setOnClickListener(v->{if(calmVoice!=null)calmVoice.stop(); speak.setText("▶ Start voice instructor");}); d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{prefs.edit().putInt(counterKey,prefs.getInt(counterKey,0)+1).apply(); claimReward("mindfulness","practice_"+counterKey); if(calmVoice!=null)calmVoice.stop(); d.dismiss(); Toast.makeText(this,"Practice recorded. Gentle effort is enough.",Toast.LENGTH_LONG).show();})); d.setOnDismissListener(x->{if(calmVoice!=null)calmVoice.stop();}); d.show(); }
    // Hindi version of each guide, looked up by its exact English title; any other title gets a general instruction.
    String hindiGuide(String title) { switch(title) {
        case "One-minute arrival": return "आरामदायक स्थिति में आ जाएँ। दोनों पैरों को या सहारे के किसी और बिंदु को महसूस करें। ध्यान दें कि कुर्सी या सतह आपको कैसे थामे हुए है। कंधों को ढीला होने दें। एक सहज साँस पर ध्यान दें। अगर ध्यान भटके, तो धीरे से ज़मीन के स्पर्श पर लौट आएँ।";
        case "Feet-and-hands grounding": return "दोनों पैरों को धीरे से फ़र्श पर दबाएँ। तलवों में दबाव को महसूस करें। छोड़ दें। अब हथेलियों को हल्के से आपस में दबाएँ। गर्माहट और दबाव को महसूस करें। छोड़ दें। चारों ओर देखें और एक जगह, एक रंग और एक आवाज़ का नाम लें। इस समय आप ख़ुद चुन रहे हैं कि किस पर ध्यान देना है।";
        case "Three-senses reset": return "पहले मिनट में पास और दूर की आवाज़ों को बिना परखे सुनें। फिर शरीर के स्पर्श-बिंदुओं पर ध्यान दें: पैर, हाथ और कपड़े। अंत में अपने आसपास के रंग, आकार और रोशनी देखें। कुछ भी पूरी तरह सही करने की ज़रूरत नहीं है।";
        case "Notice and name": return "मन ही मन कहें: मुझे एहसास है कि अभी घबराहट मौजूद है। फिर कहें: मुझे एहसास है कि मेरा मन मुझे एक कठिन विचार दे रहा है। उसे धीरे से एक नाम दें: चिंता, याद, योजना या आत्म-आलोचना। विचार मन में होने वाली एक घटना है, कोई आदेश या पक्की भविष्यवाणी नहीं। ध्यान वापस अपने पैरों पर ले आएँ।";
        case "Mini body scan": return "जबड़े पर ध्यान दें, उसे ढीला करने के लिए ज़ोर न डालें। कंधों पर ध्यान दें। दोनों हाथों पर ध्यान दें। पेट और पीठ पर ध्यान दें। टाँगों पर ध्यान दें। दोनों पैरों पर ध्यान दें। हर हिस्से में संवेदनाओं को जैसी हैं वैसी रहने दें, फिर आगे बढ़ें। जो हिस्सा बहुत भारी लगे, उसे छोड़ दें।";
        case "Progressive muscle release": return "दोनों हाथों को तीन सेकंड के लिए धीरे से कसें, फिर ढीला छोड़ दें। कंधों को तीन सेकंड के लिए धीरे से ऊपर उठाएँ, फिर छोड़ दें। पैरों को तीन सेकंड के लिए नीचे दबाएँ, फिर छोड़ दें। टाँगों को बस थोड़ा-सा कसें, फिर छोड़ दें। दर्द वाले या चोटिल हिस्से को कभी न कसें, और साँस सामान्य रूप से लेते रहें।";
        case "Thought clouds": return "जब कोई विचार आए, तो उसे एक सरल नाम दें: चिंता, याद, योजना या आलोचना। कल्पना करें कि आप उसे आगे बढ़ जाने दें—न उसे दूर धकेलें, न उसके पीछे जाएँ। फिर किसी एक आवाज़ या शरीर के किसी एक स्पर्श-बिंदु पर लौट आएँ।";
        case "Self-kindness pause": return "धीरे से कहें: यह एक कठिन पल है। कठिन भावनाएँ इंसान होने का हिस्सा हैं। मुझे अभी सब कुछ हल करने की ज़रूरत नहीं है। पूछें: अगले पाँच मिनट में अपनी देखभाल का कौन-सा एक छोटा कदम मेरे लिए संभव है?";
        case "Mindful walking": return "केवल सुरक्षित जगह पर चलें—गाड़ी चलाते या सड़क पार करते समय नहीं। एक पैर के उठने, आगे बढ़ने और ज़मीन पर टिकने को महसूस करें। अपने आसपास के रंगों और आवाज़ों पर ध्यान दें। चाल को स्वाभाविक रहने दें। अगर संतुलन पर भरोसा न हो, तो इसके बजाय बैठकर पैरों को हिलाने का अभ्यास करें।";
        case "Sleep wind-down": return "आराम की किसी सुरक्षित स्थिति में टिक जाएँ। उस सतह को महसूस करें जो आपको सहारा दे रही है। साँस को सहज रहने दें। अगर आरामदायक लगे, तो आँखों और जबड़े के आसपास का ज़ोर ढीला छोड़ दें। जब विचार आएँ, तो उन्हें बस 'सोच' नाम दें और शरीर के नीचे के सहारे पर लौट आएँ। लक्ष्य आराम है, ज़बरदस्ती नींद लाना नहीं।";
        case "Present-time orientation": return "आँखें खुली रखें। बताएँ कि आप कहाँ हैं, आज कौन-सा दिन है, और किसी एक व्यक्ति या सहायता का नाम लें जिससे संपर्क किया जा सकता है। दो सामान्य चीज़ों और बाहर निकलने के एक रास्ते पर ध्यान दें। अपने पैरों को महसूस करें। ख़ुद को याद दिलाएँ: मेरा ध्यान उस पर है जो अभी यहाँ है। अगर कल्पना करना असहज लगे, तो उसे छोड़ दें।";
        case "Five-minute mindfulness": return "अपने पैरों और अपने नीचे के सहारे को महसूस करें। तीन आवाज़ों पर ध्यान दें। शरीर के तीन स्पर्श-बिंदुओं पर ध्यान दें। किसी एक विचार को, उससे बहस किए बिना, एक नाम दें। एक सहज साँस लें। अंत में अगले कुछ मिनटों के लिए दया का एक छोटा-सा काम चुनें।";
        case "Anulom Vilom · 5 rounds": return "सिर और रीढ़ को सहज और सीधा रखते हुए आराम से बैठें।\n\n1. दाईं नासिका को धीरे से बंद करें और बाईं से साँस लें।\n2. बाईं को बंद करें, दाईं खोलें और साँस छोड़ें।\n3. दाईं से साँस लें।\n4. दाईं को बंद करें, बाईं खोलें और साँस छोड़ें।\n\nयह एक चक्र है। साँस लेना और छोड़ना सहज और बराबर रखें। साँस न रोकें। चक्कर या असुविधा हो तो रुक जाएँ। गंभीर हृदय रोग या रक्तचाप की समस्या, वर्टिगो, बार-बार नाक से खून आना, मिर्गी, माइग्रेन, गर्भावस्था, या हाल के स्ट्रोक/हर्निया/अल्सर की चिंता हो तो पहले विशेषज्ञ से सलाह लें।";
        case "Bhramari · 5 rounds": return "आराम से बैठें और जबड़े को ढीला छोड़ दें।\n\n1. नाक से धीरे से साँस लें।\n2. हल्की, आरामदायक गुंजन की आवाज़ के साथ धीरे-धीरे साँस छोड़ें।\n3. होंठों और चेहरे के आसपास कंपन को महसूस करें।\n\nकानों के अंदर न दबाएँ और लंबी साँस छोड़ने के लिए ज़ोर न लगाएँ। अगर आवाज़ या कंपन परेशान करे, तो रुक जाएँ।";
        case "Natural breath awareness · 2 minutes": return "साँस को स्वाभाविक रूप से चलने दें। ध्यान दें कि वह आपको सबसे साफ़ कहाँ महसूस होती है—नाक, छाती या पेट में। जब ध्यान भटके, तो धीरे से लौट आएँ। गहरी या बिल्कुल सही साँस लेने की कोई ज़रूरत नहीं है।";
        case "Gentle longer exhale · 1 minute": return "आराम से साँस लें, फिर बिना ज़ोर लगाए साँस छोड़ने को थोड़ा लंबा होने दें। अगर गिनती से मदद मिले, तो तीन तक गिनते हुए साँस लें और चार तक गिनते हुए छोड़ें। सिर हल्का लगे तो तुरंत सामान्य साँस पर लौट आएँ।";
        case "Tadasana · supported mountain": return "दीवार या कुर्सी के पास खड़े हों। पैरों को आराम से थोड़ा अलग रखें, घुटनों को ढीला रखें, बिना अकड़े ऊपर की ओर लंबे हों, और कंधों को सहज रूप से टिकने दें। पाँच सहज साँसें लें। अगर संतुलन पर भरोसा न हो, तो इसके बजाय बैठ जाएँ।";
        case "Chair cat–cow · 6 slow rounds": return "पैरों को ज़मीन पर सपाट और हाथों को जाँघों पर रखकर बैठें। साँस लेते हुए छाती को धीरे से खोलें। साँस छोड़ते हुए ऊपरी पीठ को हल्का-सा गोल करें। हलचल छोटी और दर्द-रहित रखें; गर्दन या कमर पर ज़ोर न डालें।";
        case "Supported child’s rest": return "कुर्सी पर बैठकर कोहनी से आगे की बाँहें मेज़ पर रखें और अगर आरामदायक लगे, तो सिर को मुड़ी हुई बाँहों पर टिका दें। एक मिनट तक सहज साँस लें। चक्कर, अनियंत्रित रक्तचाप, ग्लूकोमा, गर्भावस्था में असुविधा, या हाल में पेट की सर्जरी हो तो गहराई तक आगे न झुकें।";
        case "Makarasana · crocodile rest": return "पेट के बल तभी लेटें जब यह आरामदायक हो; माथे को मुड़ी हुई बाँहों पर टिकाएँ और पीठ को ढीला होने दें। साँस सहज रखें। गर्भावस्था में, साँस लेने में कठिनाई होने पर, या पेट के बल लेटना असहज लगे तो करवट लेकर लेटें या बैठकर आराम करें।";
        case "Gentle bridge · 3 rounds": return "पीठ के बल लेटें, घुटने मोड़ें और पैर ज़मीन पर सपाट रखें। साँस छोड़ें, कूल्हों को केवल उतना ही धीरे से उठाएँ जितना आरामदायक हो, सामान्य रूप से साँस लें, फिर धीरे-धीरे नीचे आएँ। पीठ/गर्दन में तेज़ दर्द, हाल की सर्जरी, गर्भावस्था से जुड़ी पाबंदियों या चक्कर में, या अगर ज़मीन पर आना सुरक्षित न हो, तो इसे छोड़ दें।";
        case "Easy seated twist": return "पैरों को ज़मीन पर सपाट रखकर कुर्सी पर सीधे बैठें। एक हाथ को विपरीत जाँघ पर रखें और शरीर के ऊपरी हिस्से से धीरे से मुड़ें। कूल्हे सामने की ओर रखें, सामान्य साँस लें, फिर दूसरी ओर करें। ज़ोर न लगाएँ; रीढ़ में तेज़ दर्द या हाल में पेट/रीढ़ की सर्जरी हो तो इसे छोड़ दें।";
        case "Shavasana · supported rest": return "घुटनों के नीचे सहारा लेकर आराम से लेटें, या कुर्सी पर सहारे के साथ बैठें। अगर आँखें बंद करना असुरक्षित लगे, तो उन्हें खुला रखें। सतह के स्पर्श को महसूस करें और साँस को सहज रहने दें। गर्भावस्था के बाद के महीनों में करवट लेकर या सहारे वाली स्थिति में रहें।";
        case "Five-minute calm yoga": return "1 मिनट: कुर्सी पर ताड़ासन और पैरों से ज़मीन का एहसास।\n1 मिनट: कंधों को गोल घुमाना।\n1 मिनट: कुर्सी पर मार्जरी आसन (कैट-काउ)।\n1 मिनट: बैठकर बगल का खिंचाव, दोनों ओर।\n1 मिनट: स्वाभाविक साँस पर ध्यान।\n\nधीरे-धीरे करें और जो भी चरण असहज लगे, उसे छोड़ दें।";
        default: return "आराम से बैठें, सहज साँस लें, और जो भी असहज लगे उसे छोड़ दें। धीरे-धीरे अभ्यास करें और जब चाहें रुक जाएँ।";
    } }
    /**
     * Stops any speech, then queues by position: 0 English, 1 Hindi (India), 2 both. In bilingual
     * mode the English guide flushes the queue, a 2.2 s silence follows, and the Hindi guide is
     * appended with first set to false so it does not flush. queueGuide removes numbered markers
     * like '1.' and line breaks, splits after ., !, ? or the danda, and speaks at 0.82 speed with
     * 1.8 s of silence after each sentence.
     */
    void speakGuided(String guide, String hindi, int language) { if(calmVoice==null){Toast.makeText(this,"Voice is still preparing. Try again in a moment.",Toast.LENGTH_SHORT).show();return;} calmVoice.stop(); if(language==0)queueGuide(guide,Locale.ENGLISH,true,"en"); else if(language==1)queueGuide(hindi,new Locale("hi","IN"),true,"hi"); else{queueGuide(guide,Locale.ENGLISH,true,"en"); calmVoice.playSilentUtterance(2200,TextToSpeech.QUEUE_ADD,"language-pause"); queueGuide(hindi,new Locale("hi","IN"),false,"hi");} }
    // Speaks the text sentence by sentence, leaving a short silence after each one.
    void queueGuide(String message, Locale language, boolean first, String id) { calmVoice.setLanguage(language); calmVoice.setSpeechRate(.82f); String clean=message.replaceAll("\\d+\\.","").replace("\n"," "); String[] chunks=clean.split("(?<=[.!?।])\\s+"); int n=0; for(String c:chunks){c=c.trim(); if(!c.isEmpty()){calmVoice.speak(c,first?TextToSpeech.QUEUE_FLUSH:TextToSpeech.QUEUE_ADD,null,id+"-step-"+n); calmVoice.playSilentUtterance(1800,TextToSpeech.QUEUE_ADD,id+"-pause-"+(++n)); first=false;}} }
    /**
     * Fullscreen coach for one pose: an animated figure, a cue line and controls. While running,
     * its own handler shows the next of four steps every 5.4 s, cycling, in the chosen language,
     * and speaks it. Titles containing anulom, bhramari, breath or exhale get the breathing steps;
     * all others get the movement steps. Start toggles pause and resume, Replay starts again from
     * step one, and Details pauses and opens the text guide. Dismissing stops the loop and speech
     * and releases the figure.
     */
    void animatedYogaPractice(String pose, String guide) { Dialog d=new Dialog(this,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen); activeCoachDialog=d; LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(dp(18),dp(24),dp(18),dp(18)); p.setBackgroundColor(CREAM); LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); Button close=button("‹",GREEN); bar.addView(close,new LinearLayout.LayoutParams(dp(58),dp(52))); TextView title=text(pose,20,INK); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); bar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); p.addView(bar); TextView note=text("Illustration shows direction only—not exact alignment. Move gently, breathe normally, and stop for pain, dizziness, unusual breathlessness or increasing discomfort.",13,MUTED); note.setPadding(dp(4),dp(10),dp(4),dp(10)); p.addView(note); YogaCoachView coach=new YogaCoachView(this,pose); p.addView(coach,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); TextView cue=text("Press Start when you are ready.",17,INK); cue.setGravity(Gravity.CENTER); cue.setPadding(0,dp(8),0,dp(8)); p.addView(cue); Spinner language=choice(new String[]{"English","हिंदी","Bilingual · English + हिंदी"}); String selectedLanguage=prefs.getString("instructor_language","Bilingual"); language.setSelection(selectedLanguage.equals("English")?0:selectedLanguage.equals("Hindi")?1:2); p.addView(language); LinearLayout controls=new LinearLayout(this); Button start=button("▶ Start",FOREST); Button replay=button("↻ Replay",GREEN); controls.addView(start,new LinearLayout.LayoutParams(0,dp(58),1)); controls.addView(gapView(8)); controls.addView(replay,new LinearLayout.LayoutParams(0,dp(58),1)); p.addView(gap(8)); p.addView(controls); Button details=button("Read detailed instructions",GREEN); p.addView(gap(8)); p.addView(details,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54))); Button done=button("Mark practised",FOREST); p.addView(gap(8)); p.addView(done,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54))); d.setContentView(p); Handler h=new Handler(Looper.getMainLooper()); boolean breathing=pose.toLowerCase(Locale.ROOT).contains("anulom")||pose.toLowerCase(Locale.ROOT).contains("bhramari")||pose.toLowerCase(Locale.ROOT).contains("breath")||pose.toLowerCase(Locale.ROOT).contains("exhale"); String[] steps=breathing?new String[]{"Settle into a comfortable position.","Breathe in gently, without filling or forcing.","Let the breath move out easily.","Return to your natural breathing whenever you wish."}:new String[]{"Find a comfortable starting position.","Move slowly only within your comfortable range.","Keep breathing naturally.","Return gently to the starting position."}; String[] hindiSteps=breathing?new String[]{"आरामदायक स्थिति चुनें।","बिना जोर लगाए धीरे साँस लें।","साँस को आसानी से बाहर जाने दें।","जब चाहें सामान्य साँस पर लौट आएँ।"}:new String[]{"आरामदायक शुरुआती स्थिति चुनें।","केवल सहज सीमा तक धीरे चलें।","साँस सामान्य रखें।","धीरे शुरुआती स्थिति में लौटें।"}; int[]i={0}; boolean[]on={false}; Runnable[]r=new Runnable[1]; r[0]=()->{if(on[0]&&d.isShowing()){int k=i[0]%steps.length; cue.setText(language.getSelectedItemPosition()==1?hindiSteps[k]:language.getSelectedItemPosition()==2?(steps[k]+"\n"+hindiSteps[k]):steps[k]); speakCoachCue(steps[k],hindiSteps[k]); i[0]++; h.postDelayed(r[0],5400);}}; start.setOnClickListener(v->{if(on[0]){on[0]=false;coach.pause();h.removeCallbacksAndMessages(null);if(calmVoice!=null)calmVoice.stop();start.setText("▶ Resume");}else{on[0]=true;coach.play();start.setText("Ⅱ Pause");h.post(r[0]);}}); replay.setOnClickListener(v->{i[0]=0;on[0]=true;coach.replay();h.removeCallbacksAndMessages(null);if(calmVoice!=null)calmVoice.stop();start.setText("Ⅱ Pause");h.post(r[0]);}); details.setOnClickListener(v->{on[0]=false;coach.pause();h.removeCallbacksAndMessages(null);if(calmVoice!=null)calmVoice.stop();guidedPractice(pose,guide,"Yoga may support wellbeing but does not diagnose or treat a condition and does not replace professional care.","yoga_sessions");}); done.setOnClickListener(v->{prefs.edit().putInt("yoga_sessions",prefs.getInt("yoga_sessions",0)+1).apply(); claimReward("mindfulness","practice_yoga_sessions");d.dismiss();}); close.setOnClickListener(v->d.dismiss()); d.setOnDismissListener(x->{on[0]=false;h.removeCallbacksAndMessages(null);coach.release();if(calmVoice!=null)calmVoice.stop();if(activeCoachDialog==d)activeCoachDialog=null;}); d.show(); coach.play(); coach.pause(); }

    /**
     * Receives 'focus' for Soft Detox or 'strong' for Hard Detox from chooseDetoxMode.
     */
    interface DetoxModeChoice { void selected(String mode); }

    /**
     * Opens the system share sheet with a prepared request for company. The user picks both the
     * app and the recipient, and a missing share target shows a toast.
     */
    void trustedSupport() {
        Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "I’m having a difficult moment and would appreciate some company or a phone call. Are you available?");
        try { startActivity(Intent.createChooser(send, "Share with someone you trust")); }
        catch (Exception e) { Toast.makeText(this, "No sharing app is available.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Stores the theme index and recolours the shell at once. The four colours match buildShell's
     * list by index, and the More screen is rebuilt afterwards.
     */
    void themeDialog() {
        String[] names = {"Sage calm", "Lavender dusk", "Warm sunrise", "Midnight focus"};
        new AlertDialog.Builder(this).setTitle("Choose appearance").setItems(names, (d,i) -> {
            prefs.edit().putInt("theme", i).apply();
            int[] bg = {CREAM, Color.rgb(246,242,252), Color.rgb(255,247,235), Color.rgb(226,236,233)};
            root.setBackgroundColor(bg[i]);
            Toast.makeText(this, names[i] + " selected", Toast.LENGTH_SHORT).show();
            showMore();
        }).show();
    }

    /**
     * The night detox screen. A session counts as active only when the flag is set and its end
     * time is still ahead, so one that ended while the app was away shows as ready. A stored
     * protection mode of 'focus' is labelled Soft Detox; anything else is labelled Hard Detox.
     */
    void showDetox() {
        reset("Protect the sleeping cycle", "Night mobile detox", "Choose Soft Detox or Hard Detox when you activate a protected session.");
        boolean hasStrongPermission = DetoxAccessibilityService.isEnabled(this);
        boolean nightActive = prefs.getBoolean("detox_active", false) && prefs.getLong("detox_until", 0L) > System.currentTimeMillis();
        String activeMode = prefs.getString("detox_protection_mode", "focus");

        LinearLayout status = card(nightActive ? FOREST : MINT);
        TextView title = text(nightActive ? "Detox is active" : "Detox is ready", 24, nightActive ? Color.WHITE : INK); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); status.addView(title);
        status.addView(text(nightActive ? (("focus".equals(activeMode) ? "Soft Detox" : "Hard Detox") + " · calls and messages stay available until " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(prefs.getLong("detox_until", 0L)))) : "Soft Detox needs no Accessibility permission. Hard Detox asks only when selected.", 14, nightActive ? Color.rgb(202,222,214) : MUTED));
        content.addView(status);

        content.addView(gap(12));
        LinearLayout modes = card(MINT);
        TextView modesTitle = text("Two protection choices", 18, INK); modesTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); modes.addView(modesTitle);
        modes.addView(text("Soft Detox · recommended\nNo Accessibility monitoring; uses Android screen pinning.\n\nHard Detox\nBlocks distracting apps with Accessibility. Some finance apps may warn while it is enabled.", 13, MUTED));
        if (hasStrongPermission) modes.addView(text("Hard Detox permission is currently enabled.", 12, GREEN));
        content.addView(modes);

        content.addView(gap(12));
        LinearLayout night = card(Color.WHITE);
        // The pairing status is read from DetoxTotp each time the screen is drawn.
        night.addView(text(DetoxTotp.isConfigured(this) ? "Trusted-person Authenticator is ready" : "Trusted-person Authenticator is not paired", 16, INK));
        night.addView(text("A trusted person keeps the rotating emergency code. No unlock code is sent through WhatsApp or copied to the clipboard.", 12, MUTED));
        Button setupPin = button(DetoxTotp.isConfigured(this) ? "Change trusted Authenticator pairing" : "Pair trusted Authenticator", GREEN);
        setupPin.setOnClickListener(v -> setTrustedDetoxPin()); night.addView(gap(9)); night.addView(setupPin);
        night.addView(gap(12)); night.addView(text("Unlock automatically in the morning", 14, INK));
        Spinner morning = new Spinner(this);
        String[] times = {"6:00 AM", "7:00 AM", "8:00 AM", "9:00 AM"};
        morning.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, times));
        // Morning hours 6 to 9 map to positions 0 to 3, so a stored 7 selects 7:00 AM; a stored
        // hour below 6 selects the first entry.
        morning.setSelection(Math.max(0, prefs.getInt("detox_hour", 7) - 6));
        night.addView(morning);
        night.addView(gap(14));
        Button start = button(nightActive ? "Emergency unlock" : "Choose mode and activate", nightActive ? Color.rgb(180,77,70) : FOREST);
        // While a session is active, the button asks for the unlock code. Otherwise the position
        // is turned back into an hour (position 2 means 8) and the mode choice starts.
        start.setOnClickListener(v -> { if (nightActive) unlockDetox(); else activateDetox(morning.getSelectedItemPosition() + 6, hasStrongPermission); });
        night.addView(start); content.addView(night);

        content.addView(gap(12));
        LinearLayout limits = card(Color.rgb(255, 242, 224));
        TextView limitsTitle = text("Safety comes first", 18, INK); limitsTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); limits.addView(limitsTitle);
        limits.addView(text("Screen pinning can be exited with Android's system controls. Strong blocking can be disabled in Android Accessibility Settings. Emergency access must always remain available.", 13, MUTED));
        content.addView(limits);
    }

    /**
     * Pairs a new authenticator secret. The QR encodes the provisioning URI on a 640 × 640 grid,
     * one bitmap pixel per matrix bit. The secret is saved only after a code from the scanning
     * phone verifies against it, so Cancel or a wrong code leaves the previous pairing in place.
     */
    void setTrustedDetoxPin() {
        String secret = DetoxTotp.newSecret();
        LinearLayout dialog = form();
        dialog.addView(text("On the trusted person's phone: open Google Authenticator, tap +, choose Scan a QR code, and scan this screen. The QR is shown only during setup.", 13, MUTED));
        ImageView qr = new ImageView(this);
        try {
            BitMatrix bits = new QRCodeWriter().encode(DetoxTotp.provisioningUri(secret), BarcodeFormat.QR_CODE, 640, 640);
            Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.RGB_565);
            for (int x = 0; x < 640; x++) for (int y = 0; y < 640; y++) bitmap.setPixel(x, y, bits.get(x, y) ? Color.BLACK : Color.WHITE);
            qr.setImageBitmap(bitmap);
        } catch (Exception e) { Toast.makeText(this, "Authenticator QR could not be created.", Toast.LENGTH_LONG).show(); return; }
        // The QR spans the full width at a fixed height of 280 dp.
        dialog.addView(qr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));
        EditText verify = input("Enter current 6-digit Authenticator code");
        // Numeric input drawn as a password field so the code is masked.
        verify.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        dialog.addView(verify);
        new AlertDialog.Builder(this).setTitle("Pair Google Authenticator").setView(dialog)
            .setNegativeButton("Cancel", null).setPositiveButton("Verify and save", (d,x) -> {
                if (!DetoxTotp.verifySecret(secret, verify.getText().toString().trim())) {
                    Toast.makeText(this, "Code did not match. Check both phones' automatic date and time, then pair again.", Toast.LENGTH_LONG).show();
                    return;
                }
                DetoxTotp.save(this, secret);
                Toast.makeText(this, "Google Authenticator paired successfully.", Toast.LENGTH_LONG).show();
                showDetoxHub();
            }).show();
    }
    /**
     * Position 0 maps to 'focus' and 1 to 'strong'. Choosing Hard Detox shows a second warning
     * whose buttons either fall back to Soft Detox or continue. Closing either dialog in any other
     * way calls nothing.
     */
    void chooseDetoxMode(DetoxModeChoice callback) {
        new AlertDialog.Builder(this)
            .setTitle("Choose detox protection")
            .setItems(new String[]{"Soft Detox · recommended", "Hard Detox · Accessibility"}, (dialog, which) -> {
                String selectedMode = which == 0 ? "focus" : "strong";
                if ("strong".equals(selectedMode)) {
                    new AlertDialog.Builder(this)
                        .setTitle("Hard Detox and finance apps")
                        .setMessage("Hard Detox uses Android Accessibility only during setup, a scheduled wait, and active detox. Some banking or finance apps may refuse to open while that permission remains enabled. Soft Detox does not use Accessibility.")
                        .setNegativeButton("Use Soft Detox", (warning, unused) -> callback.selected("focus"))
                        .setPositiveButton("Continue with Hard Detox", (warning, unused) -> callback.selected("strong"))
                        .show();
                } else {
                    callback.selected(selectedMode);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Passes the morning hour and the chosen mode on to prepareNightDetox.
     */
    void activateDetox(int morningHour, boolean hasStrongPermission) {
        chooseDetoxMode(mode -> prepareNightDetox(morningHour, mode));
    }

    /**
     * Refuses to start until a pairing exists, because emergency unlock needs it. The mode is
     * saved first. For Hard Detox with the service off, it asks for consent, opens a five-minute
     * setup window, stores the pending night action and hour, and opens settings;
     * resumePendingStrongDetox starts the session once the service is on.
     */
    void prepareNightDetox(int morningHour, String mode) {
        if (!DetoxTotp.isConfigured(this)) {
            Toast.makeText(this, "Pair the trusted person's Google Authenticator first.", Toast.LENGTH_LONG).show();
            return;
        }
        prefs.edit().putString("detox_protection_mode", mode).apply();
        if ("strong".equals(mode) && !DetoxAccessibilityService.isEnabled(this)) {
            requestDetoxAccessibilityConsent(() -> {
                prefs.edit()
                    .putLong("detox_strong_setup_until", System.currentTimeMillis() + 5L * 60_000L)
                    .putString("detox_pending_action", "night")
                    .putInt("detox_pending_hour", morningHour)
                    .apply();
                openDetoxAccessibilitySettings();
            });
        } else {
            startNightDetox(morningHour, mode);
        }
    }

    /**
     * The session ends at the next occurrence of the morning hour. At 23:00 with hour 7 that is
     * 07:00 tomorrow; at 05:00 it is 07:00 today. Exactly 07:00:00.000 rolls over to tomorrow
     * because of the <= test.
     */
    void startNightDetox(int morningHour, String mode) {
        Calendar morning = Calendar.getInstance(); morning.set(Calendar.HOUR_OF_DAY, morningHour);
        morning.set(Calendar.MINUTE, 0); morning.set(Calendar.SECOND, 0); morning.set(Calendar.MILLISECOND, 0);
        if (morning.getTimeInMillis() <= System.currentTimeMillis()) morning.add(Calendar.DAY_OF_YEAR, 1);
        // All session state is written in one edit: active, not scheduled, the end time, and
        // removal of any leftover unlock code and pending action. The restore time registered with
        // DetoxLauncher is the same end time.
        prefs.edit().putInt("detox_hour", morningHour).putString("detox_mode", "Night detox")
            .putString("detox_protection_mode", mode)
            .putBoolean("detox_active", true).putBoolean("detox_scheduled", false).putBoolean("detox_essential_session", false)
            .putLong("detox_until", morning.getTimeInMillis()).remove("detox_code").remove("detox_pending_action").apply();
        DetoxLauncher.scheduleRestore(this, morning.getTimeInMillis());
        // Soft Detox opens the block screen now; Hard Detox only redraws this screen, which then
        // shows the session as active.
        if ("focus".equals(mode)) {
            startActivity(new Intent(this, DetoxBlockActivity.class));
        } else {
            showDetox();
        }
    }

    /**
     * Checks the code through DetoxTotp. On success the session is turned off, any scheduled one
     * is cancelled, the mode goes back to focus, the setup window is removed and DetoxLauncher
     * unhides. A wrong or expired code changes nothing.
     */
    void unlockDetox() {
        EditText code = input("Enter 6-digit Authenticator code"); code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("Emergency unlock")
            .setMessage("Ask your trusted person for the current Google Authenticator code. Calls, messages and Settings remain available without it.").setView(code)
            .setPositiveButton("Unlock", (d, w) -> {
                if (DetoxTotp.verify(this, code.getText().toString())) {
                    prefs.edit().putBoolean("detox_active", false).putBoolean("detox_scheduled", false).putString("detox_protection_mode", "focus").remove("detox_strong_setup_until").apply();
                    DetoxLauncher.setHidden(this, false); showDetox();
                } else Toast.makeText(this, "Authenticator code is incorrect or expired", Toast.LENGTH_LONG).show();
            }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Local profile screen: the stored display name, or 'Your profile' when the key is absent, and
     * a fixed medication safety note.
     */
    void showAccount() {
        reset("Your space", "Account", "Your profile and wellbeing preferences stay on this device.");
        LinearLayout profile = card(FOREST);
        TextView avatar = text("S", 30, FOREST); avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        avatar.setBackground(bg(MINT, 40));
        profile.addView(avatar, new LinearLayout.LayoutParams(dp(70), dp(70)));
        TextView profileName = text(prefs.getString("name","Your profile"),24,Color.WHITE); profileName.setTypeface(Typeface.DEFAULT, Typeface.BOLD); profileName.setPadding(0,dp(15),0,dp(5)); profile.addView(profileName);
        profile.addView(text("Private · stored on this phone",14,Color.rgb(202,222,214))); content.addView(profile);

        content.addView(gap(14));
        Button nameBtn=button("Edit display name",GREEN); nameBtn.setOnClickListener(v -> nameDialog()); content.addView(nameBtn);

        content.addView(gap(14));
        LinearLayout safety = card(Color.WHITE);
        TextView safetyTitle = text("Medication safety", 18, INK); safetyTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); safety.addView(safetyTitle);
        safety.addView(text("Never reduce or stop prescribed medicine without speaking with your prescriber. Stillpoint supports coping and reflection; it does not diagnose or replace professional care.", 13, MUTED));
        content.addView(safety);
    }

    /**
     * Saves the name exactly as typed, untrimmed and possibly empty, then redraws the profile.
     */
    void nameDialog() { EditText e=input("Your display name"); e.setText(prefs.getString("name","")); new AlertDialog.Builder(this).setTitle("Display name").setView(e).setPositiveButton("Save",(d,w)->{prefs.edit().putString("name",e.getText().toString()).apply(); showAccount();}).setNegativeButton("Cancel",null).show(); }

    /**
     * Padded vertical container used as the body of dialogs.
     */
    LinearLayout form() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22),dp(10),dp(22),0);
        return box;
    }
    /**
     * Text field with a cream rounded background, used both in dialogs and in inline cards.
     */
    EditText input(String hint) {
        EditText field = new EditText(this); field.setHint(hint); field.setTextSize(16); field.setTextColor(INK); field.setHintTextColor(MUTED);
        field.setPadding(dp(14),dp(12),dp(14),dp(12)); field.setBackground(bg(CREAM,14)); return field;
    }
    /**
     * Placeholder card for screens that have nothing to list.
     */
    void empty(String title, String body) {
        LinearLayout l=card(Color.WHITE); TextView t=text(title,19,INK); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); l.addView(t);
        TextView b=text(body,14,MUTED); b.setPadding(0,dp(7),0,0); l.addView(b); content.addView(l);
    }

    /**
     * The chosen level appears in a toast; nothing is written to preferences.
     */
    void quickCheck() {
        String[] levels = {"1 · Calm","3 · Uneasy","5 · Anxious","7 · Very anxious","9 · Overwhelmed"};
        new AlertDialog.Builder(this).setTitle("How intense is it?")
            .setItems(levels,(d,i)-> Toast.makeText(this,"Check-in saved · "+levels[i],Toast.LENGTH_LONG).show()).show();
    }

    /**
     * Standalone grounding with no follow-up step, so the coach ends with a toast.
     */
    void grounding() { startGroundingCoach(null); }

    /**
     * First-run chain: language, then trigger, then preferred tool. Continue stores the language
     * and applies it to the speech engine before moving on. onboarding_complete is written only at
     * the end of the chain, or when this first dialog is skipped or cancelled.
     */
    void showRecoveryOnboarding() {
        String[] languages = {"Hinglish","हिन्दी","English"};
        // Holds the current radio choice so Continue can read it. It starts at 0, Hinglish,
        // matching the item preselected in the list.
        int[] selected = {0};
        AlertDialog language = new AlertDialog.Builder(this)
            .setTitle("Choose guidance language")
            .setMessage("Stillpoint works without login. You can change this later.")
            .setSingleChoiceItems(languages, 0, (d, which) -> selected[0] = which)
            .setPositiveButton("Continue", (d, which) -> {
                prefs.edit().putString("guidance_language", languages[selected[0]]).apply();
                applyVoiceLanguage();
                chooseTrigger();
            })
            .setNegativeButton("Skip for now", (d, which) -> {
                prefs.edit().putString("guidance_language", "Hinglish").putBoolean("onboarding_complete", true).apply();
                showHome();
            })
            .setCancelable(true)
            .create();
        // Back or a tap outside also counts as finishing onboarding, and home is redrawn.
        language.setOnCancelListener(d -> {
            prefs.edit().putBoolean("onboarding_complete", true).apply();
            showHome();
        });
        language.show();
    }

    /**
     * Skip still moves on to the tool choice. Cancelling this dialog, or the next one, ends the
     * chain without marking onboarding complete, so it starts again on the next launch.
     */
    void chooseTrigger() {
        String[] triggers = {"Overthinking","Night or sleep","Heartbeat / health fear","Crowds or social situations","Driving or travelling","Something else"};
        new AlertDialog.Builder(this).setTitle("What usually feels difficult?")
            .setItems(triggers,(d,i)->{prefs.edit().putString("main_trigger",triggers[i]).apply();chooseCalmTool();})
            .setNegativeButton("Skip",(d,w)->chooseCalmTool()).setCancelable(true).show();
    }

    /**
     * Either choice completes onboarding; 'Use recommended' stores the last option.
     */
    void chooseCalmTool() {
        String[] tools = {"Breathing with sound","Spoken grounding","Gentle vibration","Let Stillpoint choose"};
        new AlertDialog.Builder(this).setTitle("What helps you most?")
            .setItems(tools,(d,i)->{prefs.edit().putString("preferred_tool",tools[i]).putBoolean("onboarding_complete",true).apply();Toast.makeText(this,"Your private recovery plan is ready",Toast.LENGTH_LONG).show();showHome();})
            .setNegativeButton("Use recommended",(d,w)->{prefs.edit().putString("preferred_tool","Let Stillpoint choose").putBoolean("onboarding_complete",true).apply();showHome();})
            .setCancelable(true).show();
    }

    /**
     * Only 'English' selects the English voice; Hinglish and Hindi both use Hindi (India). The
     * speech rate is set to 0.82 and the pitch to 0.95.
     */
    void applyVoiceLanguage() {
        if (calmVoice == null) return;
        String language = prefs.getString("guidance_language", "Hinglish");
        calmVoice.setLanguage(language.equals("English") ? Locale.ENGLISH : new Locale("hi", "IN"));
        calmVoice.setSpeechRate(0.82f); calmVoice.setPitch(0.95f);
    }

    /**
     * Speaks the English text only for English guidance and the second text otherwise, cutting off
     * anything already being spoken.
     */
    void speakCalm(String english, String hindiOrHinglish) {
        if (calmVoice == null) return;
        String language = prefs.getString("guidance_language", "Hinglish");
        String spoken = language.equals("English") ? english : hindiOrHinglish;
        calmVoice.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, "stillpoint-calm");
    }

    /**
     * A check-in followed by coached breathing. values runs parallel to levels, with the middle
     * level, 6, preselected. The rating is stored as calm_before and kept in pendingCalmBefore.
     */
    void startCalmMeNow() {
        String[] levels = {"2 · Mild discomfort","4 · Noticeable discomfort","6 · Difficult","8 · Very difficult","10 · I need immediate support"};
        int[] values = {2, 4, 6, 8, 10};
        LinearLayout box = form(); box.addView(text("Choose only if this check-in feels useful. There is no right answer and no requirement to feel better after an exercise.", 14, MUTED)); box.addView(gap(8));
        Spinner level = choice(levels); level.setSelection(2); box.addView(level);
        new AlertDialog.Builder(this).setTitle("What is this moment like for you?")
            .setView(box).setPositiveButton("Try a support exercise", (d, which) -> {
                pendingCalmBefore = values[level.getSelectedItemPosition()];
                prefs.edit().putInt("calm_before", pendingCalmBefore).apply();
                if (calmVoice != null) calmVoice.stop();
                // afterDone runs only from the breathing coach's finish button, not when the
                // dialog is dismissed another way. Backing out therefore skips the grounding step
                // and the second check-in, and grounding follows only while pendingCalmBefore is
                // still set.
                startBreathing(() -> { if (pendingCalmBefore >= 0) continueCalmFlow(); });
            })
            .setNeutralButton("Contact support", (d,w)->trustedSupport()).setNegativeButton("Not now", null).setCancelable(true).show();
    }

    /**
     * Runs grounding with finishCalmCheck as its completion. That runs from Complete or Stop, but
     * not from a back dismissal.
     */
    void continueCalmFlow() { startGroundingCoach(this::finishCalmCheck); }

    /**
     * The second rating uses parallel arrays as in startCalmMeNow. Saving stores calm_after, adds
     * one handled moment and records the tool. A rating of 8 or 10 offers further support in a
     * dialog shown over the redrawn home screen. Skip only clears the pending rating.
     */
    void finishCalmCheck() {
        String[] levels={"2 · More settled","4 · A little different","6 · About the same","8 · More uncomfortable","10 · I need additional support"};
        int[] values={2,4,6,8,10};
        LinearLayout box=form(); box.addView(text("Exercises affect people differently. Staying the same or feeling worse does not mean you did anything wrong.",14,MUTED)); box.addView(gap(8));
        Spinner after=choice(levels); after.setSelection(2); box.addView(after);
        new AlertDialog.Builder(this).setTitle("What do you notice now?").setView(box).setPositiveButton("Save check-in",(d,w)->{
            int value=values[after.getSelectedItemPosition()];
            prefs.edit().putInt("calm_after",value).putInt("handled_moments",prefs.getInt("handled_moments",0)+1).putString("last_helpful_tool","Breathing + grounding").apply();
            pendingCalmBefore=-1;
            if (value>=8) new AlertDialog.Builder(this).setTitle("Choose another kind of support")
                .setMessage("Stop the exercise if it is increasing discomfort. You can contact someone you trust, seek professional help, or use Urgent Help if you may be unsafe or have serious physical symptoms.")
                .setPositiveButton("Trusted person",(d2,w2)->trustedSupport()).setNegativeButton("Return home",null).show();
            else Toast.makeText(this,"Check-in saved. No particular outcome was required.",Toast.LENGTH_LONG).show();
            showHome();
        }).setNegativeButton("Skip",(d,w)->{pendingCalmBefore=-1;showHome();}).setCancelable(true).show();
    }


    /**
     * The Mobile detox hub. Without Plus it shows only the upgrade card, unless a session is
     * already running or scheduled, so an existing session can still be seen and unlocked.
     */
    void showDetoxHub() {
        reset("Choose your protected time", "Mobile detox",
                "Start immediately for a chosen duration, schedule exact times, or protect the whole night.");
        long now = System.currentTimeMillis();
        long start = prefs.getLong("detox_start", 0);
        long end = prefs.getLong("detox_until", 0);
        boolean active = prefs.getBoolean("detox_active", false) && end > now;
        // A session counts as scheduled only while its start is still ahead; once it starts, the
        // active test above applies instead.
        boolean scheduled = prefs.getBoolean("detox_scheduled", false) && start > now;
        if (!active && !scheduled && !PlusAccess.active(this)) {
            LinearLayout locked = card(MINT);
            locked.addView(text("Included with Stillpoint Plus", 22, INK));
            locked.addView(text("Start an eligible 7-day Google Play trial or subscribe. Core calming and urgent-help tools remain free.", 14, MUTED));
            Button plus = button("View Stillpoint Plus", FOREST); plus.setOnClickListener(view -> showPlus());
            locked.addView(gap(10)); locked.addView(plus); content.addView(locked); return;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM · h:mm a", Locale.getDefault());
        LinearLayout status = card(active ? FOREST : MINT);
        TextView title = text(active ? "Detox is active" : scheduled ? "Detox is scheduled" : "Ready when you are", 22, active ? Color.WHITE : INK); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); status.addView(title);
        // An active session shows 'Ends …'. A scheduled one shows 'Starts …' with its end on a
        // second line.
        if (active || scheduled) status.addView(text((active ? "Ends " : "Starts ") + format.format(new Date(active ? end : start)) + (scheduled ? "\nEnds " + format.format(new Date(end)) : ""), 14, active ? Color.rgb(202,222,214) : MUTED));
        if (active) { Button unlock = button("Emergency unlock", Color.rgb(180,77,70)); unlock.setOnClickListener(view -> unlockDetox()); status.addView(gap(10)); status.addView(unlock); }
        content.addView(status); content.addView(gap(12));

        // The immediate and scheduling cards appear only when no session is active.
        if (!active) {
            LinearLayout immediate = card(Color.rgb(232, 244, 236));
            TextView immediateTitle = text("Start focus now", 20, INK); immediateTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); immediate.addView(immediateTitle);
            immediate.addView(text("Choose how long you want the phone protected from this moment.", 13, MUTED));
            Spinner duration = choice(new String[]{"15 minutes", "30 minutes", "1 hour", "2 hours", "4 hours"}); duration.setSelection(1);
            immediate.addView(gap(8)); immediate.addView(duration);
            // durations runs parallel to the spinner labels, so the default position 1 means 30
            // minutes.
            Button startNow = button("Choose Soft or Hard Detox", FOREST); startNow.setOnClickListener(view -> { int[] durations = {15, 30, 60, 120, 240}; chooseDetoxMode(mode -> prepareImmediateDetox(durations[duration.getSelectedItemPosition()], mode)); });
            immediate.addView(gap(10)); immediate.addView(startNow); content.addView(immediate); content.addView(gap(12));
        }

        if (!active) {
            LinearLayout custom = card(Color.WHITE);
            TextView customTitle = text("Schedule a specific time", 20, INK); customTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); custom.addView(customTitle);
            custom.addView(text("Select an exact start and end. If today's start has passed, it will be scheduled for tomorrow.", 13, MUTED));
            String[] stamps = detoxTimeSlots();
            Spinner from = choice(stamps), to = choice(stamps);
            // Half-hour slot index of the current time of day
            Calendar defaults = Calendar.getInstance(); int currentSlot = defaults.get(Calendar.HOUR_OF_DAY) * 2 + (defaults.get(Calendar.MINUTE) >= 30 ? 1 : 0);
            // The defaults pick the next half-hour slot as the start and the slot an hour after it
            // as the end: at 14:40 (slot 29) the start is 15:00 (30) and the end 16:00 (32). Both
            // are capped at 23:30 (47), so from 23:00 on, start and end come out equal, which
            // saveCustomDetox turns into a full day.
            from.setSelection(Math.min(47, currentSlot + 1)); to.setSelection(Math.min(47, currentSlot + 3));
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout fromWrap = new LinearLayout(this); fromWrap.setOrientation(LinearLayout.VERTICAL); fromWrap.addView(text("STARTS", 11, GREEN)); fromWrap.addView(from);
            LinearLayout toWrap = new LinearLayout(this); toWrap.setOrientation(LinearLayout.VERTICAL); toWrap.addView(text("ENDS", 11, GREEN)); toWrap.addView(to);
            row.addView(fromWrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(gap(10)); row.addView(toWrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            custom.addView(gap(10)); custom.addView(row);
            // Passes the two slot positions on; saveCustomDetox turns them into clock times.
            Button schedule = button("Schedule Soft or Hard Detox", GREEN); schedule.setOnClickListener(view -> scheduleCustomDetox(from.getSelectedItemPosition(), to.getSelectedItemPosition()));
            custom.addView(gap(10)); custom.addView(schedule); content.addView(custom); content.addView(gap(12));
        }
        // The night detox option is offered whether or not a session is active.
        Button night = button("Night detox until morning", FOREST); night.setOnClickListener(view -> showDetox()); content.addView(night);
        content.addView(gap(12));
        // Uses a warm card and setup wording until a pairing exists, because every start path
        // refuses without one.
        LinearLayout trusted = card(DetoxTotp.isConfigured(this) ? MINT : Color.rgb(255,242,224));
        trusted.addView(text(DetoxTotp.isConfigured(this) ? "Trusted-person Authenticator ready" : "Emergency unlock setup required", 18, INK));
        trusted.addView(text("Pair Google Authenticator on a trusted person's phone before starting Detox.", 13, MUTED));
        Button setup = button(DetoxTotp.isConfigured(this) ? "Change Authenticator pairing" : "Pair trusted Authenticator", GREEN); setup.setOnClickListener(view -> setTrustedDetoxPin()); trusted.addView(gap(8)); trusted.addView(setup); content.addView(trusted);
    }

    /**
     * Same gate as the night path, with a five-minute (300,000 ms) setup window and the minutes
     * stored as the pending duration.
     */
    void prepareImmediateDetox(int minutes, String mode) {
        if (!DetoxTotp.isConfigured(this)) { Toast.makeText(this, "Pair the trusted person's Google Authenticator first.", Toast.LENGTH_LONG).show(); return; }
        prefs.edit().putString("detox_protection_mode", mode).apply();
        if ("strong".equals(mode) && !DetoxAccessibilityService.isEnabled(this)) {
            requestDetoxAccessibilityConsent(() -> { prefs.edit().putLong("detox_strong_setup_until", System.currentTimeMillis() + 300_000).putString("detox_pending_action", "duration").putInt("detox_pending_minutes", minutes).apply(); openDetoxAccessibilitySettings(); });
            return;
        }
        startImmediateDetox(minutes, mode);
    }

    /**
     * The session ends the chosen number of minutes from now: 30 gives now plus 1,800,000 ms. Soft
     * Detox opens the block screen; Hard Detox redraws the hub as active.
     */
    void startImmediateDetox(int minutes, String mode) {
        long end = System.currentTimeMillis() + minutes * 60_000L;
        prefs.edit().putString("detox_mode", "Focus now").putString("detox_protection_mode", mode).putBoolean("detox_active", true).putBoolean("detox_scheduled", false).putBoolean("detox_essential_session", false).putLong("detox_until", end).remove("detox_pending_action").apply();
        DetoxLauncher.scheduleRestore(this, end);
        if ("focus".equals(mode)) startActivity(new Intent(this, DetoxBlockActivity.class)); else showDetoxHub();
    }

    /**
     * Labels 48 half-hour slots from 00:00 in the device's time format, so slot i is i × 30
     * minutes after midnight. saveCustomDetox maps positions back the same way.
     */
    String[] detoxTimeSlots() {
        String[] stamps = new String[48];
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.getDefault());
        Calendar cal = Calendar.getInstance(); cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        for (int i = 0; i < stamps.length; i++) { stamps[i] = format.format(cal.getTime()); cal.add(Calendar.MINUTE, 30); }
        return stamps;
    }

    /**
     * The mode is chosen first; prepareCustomDetox then applies the same pairing and Accessibility
     * gates as the other paths.
     */
    void scheduleCustomDetox(int fromIndex, int toIndex) { chooseDetoxMode(mode -> prepareCustomDetox(fromIndex, toIndex, mode)); }

    /**
     * When Hard Detox must wait for the service, the two slot positions are stored as the pending
     * custom action.
     */
    void prepareCustomDetox(int fromIndex, int toIndex, String mode) {
        if (!DetoxTotp.isConfigured(this)) { Toast.makeText(this, "Pair the trusted person's Google Authenticator first.", Toast.LENGTH_LONG).show(); return; }
        prefs.edit().putString("detox_protection_mode", mode).apply();
        if ("strong".equals(mode) && !DetoxAccessibilityService.isEnabled(this)) {
            requestDetoxAccessibilityConsent(() -> { prefs.edit().putLong("detox_strong_setup_until", System.currentTimeMillis() + 300_000).putString("detox_pending_action", "custom").putInt("detox_pending_from", fromIndex).putInt("detox_pending_to", toIndex).apply(); openDetoxAccessibilitySettings(); });
            return;
        }
        saveCustomDetox(fromIndex, toIndex, mode);
    }

    /**
     * Turns the two slots into the next window that has not yet ended. An end at or before the
     * start moves to the next day, which gives overnight windows: 22:00 to 06:00 ends tomorrow
     * morning.
     */
    void saveCustomDetox(int fromIndex, int toIndex, String mode) {
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        // The slot index maps back as hour = index / 2 and minute = (index % 2) * 30, matching
        // detoxTimeSlots. For example, index 29 is 14:30.
        start.set(Calendar.HOUR_OF_DAY, fromIndex / 2); start.set(Calendar.MINUTE, fromIndex % 2 * 30); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.HOUR_OF_DAY, toIndex / 2); end.set(Calendar.MINUTE, toIndex % 2 * 30); end.set(Calendar.SECOND, 0); end.set(Calendar.MILLISECOND, 0);
        if (end.getTimeInMillis() <= start.getTimeInMillis()) end.add(Calendar.DAY_OF_YEAR, 1);
        long now = System.currentTimeMillis();
        // If even that end has already passed, both times move a day: 08:00 to 10:00 chosen at
        // 11:00 becomes tomorrow's 08:00 to 10:00.
        if (end.getTimeInMillis() <= now) { start.add(Calendar.DAY_OF_YEAR, 1); end.add(Calendar.DAY_OF_YEAR, 1); }
        // The session starts now when the window already covers the current time. 22:00 to 06:00
        // chosen at 23:00 is active at once; chosen at 07:00, it waits for 22:00 that evening.
        boolean startNow = start.getTimeInMillis() <= now && end.getTimeInMillis() > now;
        // The session is marked scheduled even when it starts now, and active only when it does;
        // both start and end are stored for the hub.
        prefs.edit().putString("detox_mode", "Custom focus").putString("detox_protection_mode", mode).putLong("detox_start", start.getTimeInMillis()).putLong("detox_until", end.getTimeInMillis()).putBoolean("detox_scheduled", true).putBoolean("detox_active", startNow).putBoolean("detox_essential_session", false).remove("detox_code").remove("detox_pending_action").apply();
        // A start alarm is needed only for a start in the future, while the restore alarm is set
        // for every window.
        if (!startNow) DetoxLauncher.scheduleStart(this, start.getTimeInMillis());
        DetoxLauncher.scheduleRestore(this, end.getTimeInMillis());
        // Only a Soft Detox that starts now opens the block screen here.
        if (startNow && "focus".equals(mode)) startActivity(new Intent(this, DetoxBlockActivity.class));
        Toast.makeText(this, startNow ? "Custom detox started" : "strong".equals(mode) ? "Hard Detox scheduled · Accessibility must remain enabled" : "Soft Detox scheduled · tap its notification to begin", Toast.LENGTH_LONG).show(); showDetoxHub();
    }

    /**
     * Account hub. The delete-account button appears only when signed in.
     */
    void showAccountHub() {
        reset("Private by default", "Account & Sync", "Stillpoint works without an account. Online sync starts only for categories you explicitly enable.");
        String detail = PlusAccess.active(this) ? "Plus active · manage rewards and subscription." : "7-day trial for eligible users · redeem Kindness Points.";
        content.addView(menuCard("✦", "Stillpoint Plus & rewards", detail, MINT, view -> showPlus())); content.addView(gap(10));
        content.addView(menuCard("↗", "Invite & earn points", ServerApi.signedIn(this) ? "Share your code · both people earn after the friend's first activity." : "Sign in to receive a private referral code.", Color.rgb(255,242,224), view -> showReferrals())); content.addView(gap(10));
        content.addView(menuCard("○", "Local profile","Display name and medication-safety information.",Color.WHITE,view->showAccount())); content.addView(gap(10));
        content.addView(menuCard("↻","Optional online sync",ServerApi.signedIn(this)?"Signed in · choose exactly what may sync.":"Off by default · two-step email verification.",MINT,view->showOnlineSync())); content.addView(gap(10));
        addMenuGrid(content,menuCard("⌁","Privacy policy","What Stillpoint collects and your choices.",Color.WHITE,view->openWebPage("https://app.example/privacy")),menuCard("✓","Terms & safety","Wellness, emergency, detox, and community rules.",Color.WHITE,view->openWebPage("https://app.example/terms")));
        if (ServerApi.signedIn(this)) { content.addView(gap(10)); Button delete = button("Delete my account and online data", Color.rgb(180,77,70)); delete.setOnClickListener(view -> confirmAccountDeletion()); content.addView(delete); }
    }

    /**
     * Plus screen. Without an account it stops at the sign-in prompt. Otherwise a new billing
     * manager is created each time, closing any earlier one, and its callbacks fill the plans
     * card.
     */
    void showPlus() {
        reset("Support the journey","Stillpoint Plus","Essential calming and urgent help remain free. Plus includes Mobile Detox and expanded programmes.");
        // The access end date is shown only while plus_until lies in the future.
        LinearLayout status=card(FOREST); TextView active=text(PlusAccess.active(this)?"Plus is active":"Free plan",23,Color.WHITE); active.setTypeface(Typeface.DEFAULT,Typeface.BOLD); status.addView(active); long until=prefs.getLong("plus_until",0); if(until>System.currentTimeMillis()) status.addView(text("Access until "+new SimpleDateFormat("d MMM yyyy",Locale.getDefault()).format(new Date(until)),13,Color.rgb(202,222,214))); content.addView(status); content.addView(gap(12));
        if(!ServerApi.signedIn(this)){LinearLayout sign=card(Color.rgb(255,242,224)); sign.addView(text("Sign in before subscribing",19,INK)); sign.addView(text("A verified account securely restores your Google Play subscription across devices.",13,MUTED)); Button open=button("Open sign in",FOREST); open.setOnClickListener(view->showOnlineSync()); sign.addView(gap(8)); sign.addView(open); content.addView(sign); return;}
        // Redeeming asks the server to exchange points for a month; the plus_until in its reply
        // updates the status card.
        LinearLayout plans=card(Color.WHITE); TextView plansTitle=text("Google Play plans",20,INK); plansTitle.setTypeface(Typeface.DEFAULT,Typeface.BOLD); plans.addView(plansTitle); TextView loading=text("Loading eligible plans and trial…",13,MUTED); plans.addView(loading); content.addView(plans); Button redeem=button("Redeem 500 Kindness Points for 1 month",GREEN); redeem.setOnClickListener(view->redeemReward("plus_month")); content.addView(gap(12)); content.addView(redeem);
        // The plans card keeps its first two children, the title and the loading text, and every
        // offer button after them is removed before redrawing. Each offer's pricing phases are
        // joined with ' · '. A phase priced at 0 micros is labelled Free trial; the others show
        // the price and the billing period as Play reports it.
        if(playBilling!=null)playBilling.close(); playBilling=new PlayBillingManager(this,new PlayBillingManager.Listener(){public void status(String message){loading.setText(message);} public void products(List<ProductDetails> products){ while(plans.getChildCount()>2)plans.removeViewAt(2); if(products.isEmpty()){loading.setText("Create and activate stillpoint_plus in Play Console before testing.");return;} loading.setText("Google Play shows the final localized price and trial terms before confirmation."); for(ProductDetails product:products){ if(product.getSubscriptionOfferDetails()==null)continue; for(ProductDetails.SubscriptionOfferDetails offer:product.getSubscriptionOfferDetails()){ List<ProductDetails.PricingPhase> phases=offer.getPricingPhases().getPricingPhaseList(); if(phases.isEmpty())continue; StringBuilder label=new StringBuilder(); for(ProductDetails.PricingPhase phase:phases){if(label.length()>0)label.append(" · "); label.append(phase.getPriceAmountMicros()==0?"Free trial":phase.getFormattedPrice()+" "+phase.getBillingPeriod());} Button choose=button(label.toString(),FOREST); choose.setOnClickListener(view->playBilling.buy(product,offer.getOfferToken())); plans.addView(gap(8)); plans.addView(choose);}}}
        // After verification the whole screen is rebuilt, which replaces this billing manager and
        // shows the new status.
        public void verified(long expiresAt){loading.setText("Plus verified successfully."); showPlus();}});
        playBilling.connect();
    }

    /**
     * Opens the page in any app that handles it, or shows a toast when none does.
     */
    void openWebPage(String url){try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));}catch(Exception e){Toast.makeText(this,"No browser is available.",Toast.LENGTH_LONG).show();}}

    /**
     * Does nothing when signed out. On success the toast shows the points awarded and any referral
     * bonus. Errors from the server, or from building the request, are not shown.
     */
    void claimReward(String eventType,String eventKey){ if(!ServerApi.signedIn(this))return; try{ServerApi.post(this,"/rewards/claim",new JSONObject().put("event_type",eventType).put("event_key",eventKey),(data,error)->{ if(error==null){int bonus=data.optInt("referral_bonus"); Toast.makeText(this,"+"+data.optInt("awarded")+" Kindness Points"+(bonus>0?" · +"+bonus+" referral welcome bonus":""),Toast.LENGTH_LONG).show();}});}catch(Exception ignored){} }

    /**
     * Needs an account; without one it opens sign-in instead.
     */
    void showReferrals(){
        if(!ServerApi.signedIn(this)){showOnlineSync();return;}
        reset("Grow through kindness","Invite & earn points","Invite someone you trust. Points are awarded only after their first completed activity.");
        // If the server omits the point values, 150 and 75 are shown. A reply that arrives after
        // another screen has replaced this one is dropped.
        View shown=content.getChildAt(0);
        // Shows the code, the reward values, and the invited and rewarded counts. The apply button
        // appears only while no code has been applied to this account.
        ServerApi.get(this,"/referrals",(data,error)->{ if(content.getChildAt(0)!=shown)return; if(error!=null){Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;} String code=data.optString("referral_code"); LinearLayout card=card(MINT); card.addView(text("Your referral code",14,MUTED)); TextView value=text(code,27,INK); value.setTypeface(Typeface.DEFAULT,Typeface.BOLD); card.addView(value); card.addView(text("You earn "+data.optInt("inviter_points",150)+" points; your friend earns "+data.optInt("friend_points",75)+" after their first activity.",13,MUTED)); Button share=button("Share invitation",FOREST); share.setOnClickListener(v->shareReferral(code)); card.addView(gap(10)); card.addView(share); content.addView(card); content.addView(gap(12)); addMenuGrid(content,statCard(String.valueOf(data.optInt("invited")),"Invited","Codes applied"),statCard(String.valueOf(data.optInt("rewarded")),"Rewarded","First activity done"));
            if(data.optString("applied_status").isEmpty()){content.addView(gap(12)); Button apply=button("Apply a friend's code",GREEN); apply.setOnClickListener(v->applyReferralDialog()); content.addView(apply);} });
    }
    /**
     * Shares a message containing the code through the system share sheet.
     */
    void shareReferral(String code){Intent intent=new Intent(Intent.ACTION_SEND);intent.setType("text/plain");intent.putExtra(Intent.EXTRA_TEXT,"Join me on Stillpoint. Use referral code "+code+" after creating your account: https://app.example");startActivity(Intent.createChooser(intent,"Share Stillpoint"));}
    /**
     * Sends the trimmed code and reloads the referrals screen once the server accepts it.
     */
    void applyReferralDialog(){EditText code=input("Stillpoint referral code");new AlertDialog.Builder(this).setTitle("Apply referral code").setMessage("A new account can apply one code within 14 days.").setView(code).setNegativeButton("Cancel",null).setPositiveButton("Apply",(d,w)->{try{ServerApi.post(this,"/referrals/apply",new JSONObject().put("referral_code",code.getText().toString().trim()),(data,error)->{Toast.makeText(this,error==null?data.optString("message","Referral code applied."):error,Toast.LENGTH_LONG).show();if(error==null)showReferrals();});}catch(Exception ignored){}}).show();}

    /**
     * Stores the new Plus end time from the server reply; 0 is stored if the field is missing.
     */
    void redeemReward(String rewardType){ try{ServerApi.post(this,"/rewards/redeem",new JSONObject().put("reward_type",rewardType),(data,error)->{ if(error!=null){Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;} prefs.edit().putLong("plus_until",data.optLong("plus_until")).apply(); Toast.makeText(this,"Kindness Points redeemed. Plus access updated.",Toast.LENGTH_LONG).show(); showPlus();});}catch(Exception ignored){} }

    /**
     * The local logout and the hub redraw happen only after the server confirms deletion, and
     * local records are left as they are.
     */
    void confirmAccountDeletion(){ new AlertDialog.Builder(this).setTitle("Permanently delete account?").setMessage("This permanently deletes your sign-in, cloud records, and community data. Local phone records remain until you clear app storage or uninstall. This cannot be undone.").setNegativeButton("Cancel",null).setPositiveButton("Delete permanently",(dialog,which)->ServerApi.delete(this,"/account",(data,error)->{ if(error!=null){Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;} ServerApi.logout(this); Toast.makeText(this,"Account and online data deleted.",Toast.LENGTH_LONG).show(); showAccountHub();})).show();}


    /**
     * Signed-out users see the two-step sign-in form. Signed-in users see the per-category sync
     * switches, manual sync, cloud deletion and logout.
     */
    void showOnlineSync() {
        reset("Your choice, every time", "Optional online sync", "Community requires an account. Private health records remain local unless you switch their category on.");
        if (!ServerApi.signedIn(this)) {
            LinearLayout c = card(Color.WHITE); TextView heading = text("Sign in or create an account", 21, INK); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); c.addView(heading);
            c.addView(text("Step 1: email and password. Step 2: a six-digit code sent to your email.", 13, MUTED));
            EditText email = input("Email address"), pass = input("Password · at least 10 characters"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            c.addView(email); c.addView(gap(8)); c.addView(pass);
            Button login = button("Sign in", FOREST); login.setOnClickListener(v -> beginServerLogin(email.getText().toString(), pass.getText().toString(), false));
            Button register = button("Create account", GREEN); register.setOnClickListener(v -> beginServerLogin(email.getText().toString(), pass.getText().toString(), true));
            c.addView(gap(10)); c.addView(login); c.addView(gap(8)); c.addView(register); content.addView(c);
        } else {
            // The alias and email come from preferences, with generic defaults when missing.
            LinearLayout c = card(FOREST); TextView alias = text(prefs.getString("sync_alias", "Private member"), 22, Color.WHITE); alias.setTypeface(Typeface.DEFAULT, Typeface.BOLD); c.addView(alias);
            c.addView(text(prefs.getString("sync_email", "Verified account") + " · two-step verified", 13, Color.rgb(202,222,214))); content.addView(c);
            content.addView(gap(12)); LinearLayout settings = card(Color.WHITE); TextView heading = text("Choose what may leave this phone", 19, INK); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); settings.addView(heading);
            settings.addView(text("All switches are off initially. Community messages are separate from private record sync.", 13, MUTED));
            // Each switch stores sync_<key>, which stays off until switched on.
            for (String[] opt : new String[][]{{"journal","Journal & CBT"},{"activities","Activities & reminders"},{"food","Food diary"},{"plants","Plant-care records"},{"preferences","App preferences"}}) {
                Switch sw = new Switch(this); sw.setText(opt[1]); sw.setChecked(prefs.getBoolean("sync_" + opt[0], false));
                sw.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean("sync_" + opt[0], checked).apply()); settings.addView(sw);
            }
            // The button is disabled while a sync runs and restored when the callback reports
            // success or an error.
            Button sync = button("Sync selected data now", FOREST); sync.setOnClickListener(v -> { sync.setEnabled(false); sync.setText("Syncing securely…"); SyncManager.syncEnabled(this, error -> { sync.setEnabled(true); sync.setText("Sync selected data now"); Toast.makeText(this, error == null ? "Selected data synced securely." : error, Toast.LENGTH_LONG).show(); }); });
            settings.addView(gap(10)); settings.addView(sync); long last=prefs.getLong("sync_last_success",0); if(last>0) settings.addView(text("Last successful sync: "+new SimpleDateFormat("d MMM, h:mm a", Locale.getDefault()).format(new Date(last)),12,MUTED)); content.addView(settings);
            // Deletes only the cloud copies; local data and the sign-in stay.
            content.addView(gap(12)); Button delete = button("Delete my cloud copy", Color.rgb(180,77,70)); delete.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Delete synced private records?").setMessage("This deletes cloud copies of Journal, Activities, Food, Plants and Preferences. Local phone data remains.").setNegativeButton("Cancel", null).setPositiveButton("Delete", (d,w)->ServerApi.delete(this,"/account/cloud-data",(o,err)->Toast.makeText(this, err==null?"Cloud copies deleted. Local data remains.":err,Toast.LENGTH_LONG).show())).show()); content.addView(delete);
            // Logs out on this phone and redraws the sign-in form.
            content.addView(gap(8)); Button logout = button("Log out on this phone", GREEN); logout.setOnClickListener(v -> { ServerApi.logout(this); showOnlineSync(); }); content.addView(logout);
        }
    }

    /**
     * Checks only that the email is not blank and the password has at least 10 characters, then
     * registers or logs in. On success the server's verification_id goes to the code dialog, which
     * completes the second step.
     */
    void beginServerLogin(String email, String password, boolean register) {
        if (email.trim().isEmpty() || password.length() < 10) { Toast.makeText(this, "Enter a valid email and a password of at least 10 characters.", Toast.LENGTH_LONG).show(); return; }
        Toast.makeText(this, "Contacting secure server…", Toast.LENGTH_SHORT).show();
        ServerApi.Callback callback = (o,err)->{ if(err!=null) Toast.makeText(this,err,Toast.LENGTH_LONG).show(); else showOtpDialog(o.optString("verification_id"),register); };
        if(register) ServerApi.register(this,email,password,callback); else ServerApi.login(this,email,password,callback);
    }

    /**
     * Verify is rewired after show, so a wrong or expired code sets an error on the field and
     * keeps the dialog open. Success closes it and shows the signed-in sync screen.
     */
    void showOtpDialog(String id, boolean register){EditText code=input("6-digit email code");code.setInputType(InputType.TYPE_CLASS_NUMBER);AlertDialog d=new AlertDialog.Builder(this).setTitle("Two-step verification").setMessage("Enter the code sent to your email. It expires in 10 minutes.").setView(code).setNegativeButton("Cancel",null).setPositiveButton("Verify",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->ServerApi.verify(this,register,id,code.getText().toString(),(o,e)->{if(e!=null){code.setError(e);return;}d.dismiss();Toast.makeText(this,"Account verified. Online sync is still off until you choose categories.",Toast.LENGTH_LONG).show();showOnlineSync();})));d.show();}
    /**
     * Appends the support rooms section below the feed. The header's New button opens room
     * creation, and when there are no rooms an empty card ends the section.
     */
    void renderGroups(JSONObject payload){content.addView(gap(18));LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);LinearLayout titleWrap=new LinearLayout(this);titleWrap.setOrientation(LinearLayout.VERTICAL);TextView title=text("Support rooms",20,INK);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);titleWrap.addView(title);titleWrap.addView(text("Topic-based anonymous group chats",12,MUTED));head.addView(titleWrap,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button add=button("＋ New",GREEN);add.setTextSize(12);add.setMinHeight(dp(44));add.setOnClickListener(v->createGroupDialog());head.addView(add,new LinearLayout.LayoutParams(dp(96),dp(44)));content.addView(head);JSONArray groups=payload.optJSONArray("groups");if(groups==null||groups.length()==0){empty("No rooms yet","Create a calm, supportive topic room.");return;}
 // Cards alternate mint and lavender by position and cycle through three icons. A joined room
 // opens its chat; otherwise the button joins it and reloads the community screen on success.
 for(int i=0;i<groups.length();i++){JSONObject g=groups.optJSONObject(i);long groupId=g.optLong("id");boolean joined=g.optBoolean("joined");String name=g.optString("name","Support room");LinearLayout outer=card(i%2==0?MINT:Color.rgb(238,231,250));LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);TextView icon=text(i%3==0?"☾":i%3==1?"🌿":"✦",22,GREEN);icon.setGravity(Gravity.CENTER);icon.setBackground(bg(Color.WHITE,99));row.addView(icon,new LinearLayout.LayoutParams(dp(50),dp(50)));LinearLayout meta=new LinearLayout(this);meta.setOrientation(LinearLayout.VERTICAL);TextView n=text(name,17,INK);n.setTypeface(Typeface.DEFAULT,Typeface.BOLD);meta.addView(n);meta.addView(text(g.optInt("member_count")+" members · "+(joined?"Joined":"Open to join"),12,GREEN));row.addView(meta,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));outer.addView(row);TextView desc=text(g.optString("description"),13,MUTED);desc.setPadding(0,dp(12),0,dp(10));outer.addView(desc);Button b=button(joined?"Open conversation  ›":"Join this room",joined?FOREST:GREEN);b.setTextSize(13);b.setMinHeight(dp(48));b.setOnClickListener(v->{if(joined)openGroupChat(groupId,name);else ServerApi.post(this,"/community/groups/"+groupId+"/join",new JSONObject(),(o,e)->{Toast.makeText(this,e==null?"Group joined.":e,Toast.LENGTH_LONG).show();if(e==null)showCommunity();});});outer.addView(b);content.addView(outer);content.addView(gap(9));}
}
    /**
     * Create stays open on error, showing it on the name field, and reloads the community screen
     * on success.
     */
    void createGroupDialog(){LinearLayout box=form();EditText name=input("Group name, e.g. Better Sleep Circle"),desc=input("What supportive topic is this group for?");desc.setMinLines(3);box.addView(name);box.addView(gap(8));box.addView(desc);AlertDialog d=new AlertDialog.Builder(this).setTitle("Create an anonymous group").setMessage("Maximum three groups per member. Contact details and links are blocked.").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Create",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{ServerApi.post(this,"/community/groups",new JSONObject().put("name",name.getText()).put("description",desc.getText()),(o,e)->{if(e!=null){name.setError(e);return;}d.dismiss();showCommunity();});}catch(Exception e){name.setError(e.getMessage());}}));d.show();}
    /**
     * A room reads and sends messages on the same path.
     */
    void openGroupChat(long id,String title){openMessageScreenV2(title,"/community/groups/"+id+"/messages","/community/groups/"+id+"/messages","/community/groups/"+id+"/typing");}
    
    /**
     * Resizes the chat window for the keyboard and lifts the composer above the taller of the
     * navigation bar and the keyboard. A 40 px navigation bar with an 800 px keyboard gives dp(9)
     * + 800 of bottom padding. Before Android 11 the keyboard inset counts as 0, so only the
     * resize mode applies.
     */
    void prepareChatWindow(Dialog d,LinearLayout root){
        if(d.getWindow()!=null){
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            d.getWindow().setNavigationBarColor(Color.WHITE);
        }
        root.setOnApplyWindowInsetsListener((v,insets)->{
            int navBottom=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom : insets.getSystemWindowInsetBottom();
            int keyboardBottom=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            int bottom=Math.max(navBottom,keyboardBottom);
            // Pad the bottom by the larger of the navigation-bar and keyboard insets.
            v.setPadding(dp(7),dp(7),dp(7),dp(9)+bottom);
            v.requestLayout();
            return insets;
        });
        root.requestApplyInsets();
    }

    
    /**
     * Plain chat screen without typing status or themes. It fetches the thread once, builds the
     * dialog from that reply, and then polls every 2.5 s while the dialog shows.
     */
    void openMessageScreen(String title,String path,String post,Runnable ignored){ServerApi.get(this, path,(r,e)->{if(e!=null){Toast.makeText(this,e,Toast.LENGTH_LONG).show();return;}
    Dialog d=new Dialog(this,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setBackgroundColor(Color.rgb(239,244,235));
    LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(10),dp(12),dp(14),dp(12));header.setBackgroundColor(FOREST);
    Button back=new Button(this);back.setText("‹");back.setTextSize(28);back.setTextColor(Color.WHITE);back.setBackgroundColor(Color.TRANSPARENT);header.addView(back,new LinearLayout.LayoutParams(dp(58),dp(58)));
    LinearLayout headTitle=new LinearLayout(this);headTitle.setOrientation(LinearLayout.VERTICAL);TextView tt=text(title,19,Color.WHITE);tt.setTypeface(Typeface.DEFAULT,Typeface.BOLD);headTitle.addView(tt);headTitle.addView(text("Live · anonymous · text only",12,Color.rgb(190,214,204)));header.addView(headTitle,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));page.addView(header);
    ScrollView scroll=new ScrollView(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(dp(12),dp(14),dp(12),dp(14));scroll.addView(list);page.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(dp(8),dp(7),dp(8),dp(10));bar.setBackgroundColor(Color.WHITE);EditText input=input("Message");input.setSingleLine(false);input.setMaxLines(4);bar.addView(input,new LinearLayout.LayoutParams(0,dp(58),1));Button send=button("➤",GREEN);send.setTextSize(20);bar.addView(send,new LinearLayout.LayoutParams(dp(64),dp(58)));page.addView(bar);
    d.setContentView(page);
    // The poll runnable sits in a one-element array so the lambda can schedule itself
    // again. lastCount starts at -1 so the first comparison always counts as a change.
    Handler handler=new Handler(Looper.getMainLooper());int[] lastCount={-1};Runnable[] poll=new Runnable[1];
    // Each poll re-renders only when the message count changes, so edits that keep the count the
    // same are not shown. The next poll is always scheduled 2.5 s later, even after an error, in
    // place of any pending one, so a poll still in flight when a message is sent does not start a
    // second loop. A reply arriving after the dialog has closed returns early and ends the loop.
    poll[0]=()->ServerApi.get(this,path,(next,error)->{if(!d.isShowing())return;if(error==null){JSONArray ms=next.optJSONArray("messages");int count=ms==null?0:ms.length();if(count!=lastCount[0]){lastCount[0]=count;renderMessageList(list,ms);scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));}}handler.removeCallbacks(poll[0]);handler.postDelayed(poll[0],2500);});
    back.setOnClickListener(v->d.dismiss());
    // An empty message is ignored. Send stays disabled until the reply arrives. On success the box
    // is cleared and lastCount set to -1, and the pending poll is removed and one is run
    // immediately, so the new message is drawn.
    send.setOnClickListener(v->{String body=input.getText().toString().trim();if(body.isEmpty())return;send.setEnabled(false);ServerApi.post(this,post,json("body",body),(n,err)->{send.setEnabled(true);if(err!=null){input.setError(err);return;}input.setText("");lastCount[0]=-1;handler.removeCallbacks(poll[0]);handler.post(poll[0]);});});
    // Dismissing removes every pending callback on this handler, which ends the poll loop.
    d.setOnDismissListener(x->handler.removeCallbacksAndMessages(null));
    // The first render uses the initial fetch, and polling starts 2.5 s after the dialog shows.
    d.setOnShowListener(x->{renderMessageList(list,r.optJSONArray("messages"));lastCount[0]=r.optJSONArray("messages")==null?0:r.optJSONArray("messages").length();scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));handler.postDelayed(poll[0],2500);});
    d.show();});}

    /**
     * Clears and redraws the whole list; with no messages it shows a centred placeholder.
     */
    void renderMessageList(LinearLayout target,JSONArray ms){
        target.removeAllViews();
        if(ms==null||ms.length()==0){
            TextView empty=text("No messages yet. Start gently.",14,MUTED);
            empty.setGravity(Gravity.CENTER);
            target.addView(empty);
        } else {
            for(int i=0;i<ms.length();i++) addMessageBubble(target,ms.optJSONObject(i));
        }
    }

    /**
     * The user's own messages sit at the end edge in green, others at the start edge in white with
     * the sender's alias. Bubbles are 78% of the screen width. The time shows characters 11 to 15
     * of created_at when it is at least 16 long.
     */
    void addMessageBubble(LinearLayout target,JSONObject message){
        boolean mine=message.optBoolean("mine");
        LinearLayout wrap=new LinearLayout(this);
        wrap.setGravity(mine?Gravity.END:Gravity.START);
        LinearLayout bubble=new LinearLayout(this);bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(13),dp(9),dp(13),dp(9));
        bubble.setBackground(bg(mine?Color.rgb(207,235,214):Color.WHITE,16));
        if(!mine)bubble.addView(text(message.optString("sender_alias","Anonymous"),11,GREEN));
        bubble.addView(text(message.optString("body"),15,INK));
        String created=message.optString("created_at");
        TextView time=text(created.length()>=16?created.substring(11,16):"",10,MUTED);
        time.setGravity(Gravity.END);bubble.addView(time);
        wrap.addView(bubble,new LinearLayout.LayoutParams((int)(getResources().getDisplayMetrics().widthPixels*0.78f),ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.setMargins(0,dp(3),0,dp(3));
        target.addView(wrap,lp);
    }


    /**
     * Themed chat screen: fetch once, build the dialog, then poll for messages and typing state.
     * The stored chat theme index picks the background and header colours from parallel four-entry
     * arrays, and Midnight (index 3) also gets a darker composer.
     */
    void openMessageScreenV2(String title, String threadPath, String sendPath, String typingPath) {
        ServerApi.get(this, threadPath, (data, e) -> {
            if (e != null) { Toast.makeText(this, e, Toast.LENGTH_LONG).show(); return; }
            int mode = prefs.getInt("chat_theme", 0);
            int bg = new int[]{Color.rgb(239,244,235), Color.rgb(244,239,250), Color.rgb(255,242,229), Color.rgb(22,35,38)}[mode];
            int accent = new int[]{FOREST, Color.rgb(83,62,111), Color.rgb(130,76,54), Color.rgb(20,56,62)}[mode];
            Dialog d = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
            LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(bg);
            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8), dp(10), dp(8), dp(10)); top.setBackgroundColor(accent);
            Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); top.addView(back, new LinearLayout.LayoutParams(dp(56), dp(58)));
            // The status line is replaced by typing or online text from the first successful poll.
            LinearLayout who = new LinearLayout(this); who.setOrientation(LinearLayout.VERTICAL); TextView hdr = text(title, 19, Color.WHITE); hdr.setTypeface(Typeface.DEFAULT, Typeface.BOLD); TextView status = text("Anonymous · text only · be kind", 12, Color.rgb(199,219,211)); who.addView(hdr); who.addView(status); top.addView(who, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button theme = new Button(this); theme.setText("◐"); theme.setTextSize(20); theme.setTextColor(Color.WHITE); theme.setBackgroundColor(Color.TRANSPARENT); top.addView(theme, new LinearLayout.LayoutParams(dp(54), dp(54)));
            root.addView(top);
            ScrollView scroll = new ScrollView(this); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), dp(14), dp(12), dp(14)); scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(dp(7), dp(7), dp(7), dp(9)); composer.setBackgroundColor(mode == 3 ? Color.rgb(31,49,52) : Color.WHITE);
            Button emoji = new Button(this); emoji.setText("☺"); emoji.setTextSize(20); emoji.setBackgroundColor(Color.TRANSPARENT); composer.addView(emoji, new LinearLayout.LayoutParams(dp(54), dp(58)));
            EditText box = input("Message"); box.setSingleLine(false); box.setMaxLines(4); composer.addView(box, new LinearLayout.LayoutParams(0, dp(58), 1));
            Button send = button("➤", GREEN); send.setTextSize(20); composer.addView(send, new LinearLayout.LayoutParams(dp(62), dp(58)));
            // prepareChatWindow pads the composer, not the whole page, so only the composer is
            // lifted clear of the keyboard.
            root.addView(composer); d.setContentView(root); prepareChatWindow(d, composer);

            // count starts at -1 so the first poll always redraws. lastTyping holds the time of
            // the last typing ping sent.
            Handler h = new Handler(Looper.getMainLooper()); final int[] count = {-1}; final long[] lastTyping = {0};
            // Each poll reschedules itself two seconds later, even after an error, in place of any
            // pending poll, so a poll still in flight when a message is sent does not start a second
            // chain. The chain stops only once the dialog is no longer showing. The list is
            // re-rendered only when the message count changes, so a change that keeps the count the
            // same is not redrawn.
            // Only the first typing entry's alias is shown.
            Runnable[] poll = new Runnable[1]; poll[0] = () -> ServerApi.get(this, threadPath, (m, err) -> { if (!d.isShowing()) return; if (err == null) { JSONArray messages = m.optJSONArray("messages"); JSONArray typing = m.optJSONArray("typing"); int n = messages == null ? 0 : messages.length(); if (n != count[0]) { count[0] = n; renderMessageList(list, messages); scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); } status.setText(typing != null && typing.length() > 0 ? typing.optJSONObject(0).optString("alias", "Someone") + " is typing  • • •" : "Online · anonymous · text only"); } h.removeCallbacks(poll[0]); h.postDelayed(poll[0], 2000); });
            // Sends a typing ping at most once every 2.5 s while the box has text: keystrokes at 0
            // s, 1 s and 3 s send pings at 0 s and 3 s. Clearing the box sends nothing, and ping
            // replies are ignored.
            box.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ long now = System.currentTimeMillis(); if (s.length() > 0 && now - lastTyping[0] > 2500) { lastTyping[0] = now; ServerApi.post(MainActivity.this, typingPath, new JSONObject(), (r, er) -> {}); } } public void afterTextChanged(Editable s){} });
            // Changing the theme saves it and recolours the open dialog. These colour arrays
            // repeat the ones used when the dialog is built and must stay in the same order.
            back.setOnClickListener(v -> d.dismiss()); theme.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Chat theme").setItems(new String[]{"Sage Calm", "Lavender", "Warm Sunset", "Midnight"}, (x,i) -> { prefs.edit().putInt("chat_theme", i).apply(); root.setBackgroundColor(new int[]{Color.rgb(239,244,235),Color.rgb(244,239,250),Color.rgb(255,242,229),Color.rgb(22,35,38)}[i]); top.setBackgroundColor(new int[]{FOREST,Color.rgb(83,62,111),Color.rgb(130,76,54),Color.rgb(20,56,62)}[i]); composer.setBackgroundColor(i == 3 ? Color.rgb(31,49,52) : Color.WHITE); }).show());
            // Emotion palette: inserts the chosen emoji at the cursor.
            emoji.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Add an emotion").setItems(new String[]{"❤️ Care","🤗 Support","🌿 Calm","🙏 Grateful","😊 Hopeful","😟 Anxious"}, (x,i) -> { String[] emojis={"❤️","🤗","🌿","🙏","😊","😟"}; box.getText().insert(box.getSelectionStart(), emojis[i] + " "); }).show());
            // Send stays disabled until the server replies. Success clears the box, resets count
            // so the next poll redraws, and runs that poll immediately instead of waiting.
            send.setOnClickListener(v -> { String t = box.getText().toString().trim(); if (t.isEmpty()) return; send.setEnabled(false); ServerApi.post(this, sendPath, json("body", t), (resp, err) -> { send.setEnabled(true); if (err != null) { box.setError(err); return; } box.setText(""); count[0] = -1; h.removeCallbacks(poll[0]); h.post(poll[0]); }); });
            // The first render uses the initial fetch, and the first poll runs 1.5 s after
            // showing. Dismissal removes every pending callback on the handler, which stops the
            // chain.
            d.setOnDismissListener(x -> h.removeCallbacksAndMessages(null)); d.setOnShowListener(x -> { renderMessageList(list, data.optJSONArray("messages")); count[0] = data.optJSONArray("messages") == null ? 0 : data.optJSONArray("messages").length(); scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); h.postDelayed(poll[0], 1500); }); d.show();
        });
    }

    /**
     * Three choices: danger shows emergency numbers with a dial button, panic starts the support
     * check-in, and the third opens the share sheet.
     */
    void urgent(){
        new AlertDialog.Builder(this).setTitle("What support do you need?").setItems(new String[]{"I may be in immediate danger", "I am having a panic episode", "Contact my trusted person"}, (d, i) -> {
            // ACTION_DIAL only puts the number into the dialer and the user still places the call,
            // so no call permission is needed.
            if (i == 0) new AlertDialog.Builder(this).setTitle("Get help now").setMessage("If you may harm yourself, cannot stay safe, have severe/new chest pain, fainting or serious breathing difficulty, call emergency services now. India: 112. Tele-MANAS: 14416. Stillpoint is not an emergency service.").setPositiveButton("Call 112", (dia,w)-> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))).setNegativeButton("Close", null).show();
            else if (i == 1) startCalmMeNow(); else trustedSupport();
        }).show();
    }
    /**
     * Breathing with no follow-up step.
     */
    void startBreathing(){ startBreathing(null); }
    /**
     * Sixty seconds of voice-coached breathing in a fullscreen dialog. A handler tick runs every
     * second. BreathingRhythm gives the phase for each second, and the cues (text, voice, beep and
     * vibration) fire only at the start of a phase. After 60 ticks the tone is released and the
     * dialog waits for the user; afterDone runs only from the finish button.
     */
    void startBreathing(Runnable afterDone){
        Dialog d=new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen); activeCoachDialog=d; LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setGravity(Gravity.CENTER); p.setPadding(dp(24),dp(30),dp(24),dp(30)); p.setBackgroundColor(FOREST);
        TextView eyebrow=text("EYES-FREE VOICE-COACHED BREATHING",12,Color.rgb(177,205,194)); eyebrow.setLetterSpacing(.12f); eyebrow.setGravity(Gravity.CENTER); p.addView(eyebrow);
        TextView circle=text("◎",92,Color.WHITE); circle.setGravity(Gravity.CENTER); circle.setBackground(bg(Color.rgb(48,91,78),120)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(230),dp(230)); lp.setMargins(0,dp(28),0,dp(20)); p.addView(circle,lp);
        TextView t=text("Get comfortable",31,Color.WHITE); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setGravity(Gravity.CENTER); p.addView(t); TextView sub=text("Join the rhythm only if it feels comfortable. Breathe naturally, skip the hold, or finish whenever you choose.",16,Color.rgb(210,230,222)); sub.setGravity(Gravity.CENTER); sub.setPadding(dp(8),dp(12),dp(8),dp(24)); p.addView(sub);
        // The toggle silences only the beep; voice and vibration carry on.
        Button soundToggle=button("Sound: on", Color.rgb(55,99,85)); p.addView(soundToggle,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52))); p.addView(gap(8));
        Button close=button("Finish when ready", Color.rgb(67,111,97)); p.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58))); d.setContentView(p);
        // Single-element arrays hold the second counter and the released, finished and sound flags
        // so the lambdas can change them. The tone generator plays on the music stream at volume
        // 24 on its 0–100 scale.
        Handler h=new Handler(Looper.getMainLooper());final int[] sec={0};final boolean[] released={false};final boolean[] finished={false};final boolean[] sound={true};ToneGenerator tone=new ToneGenerator(AudioManager.STREAM_MUSIC,24);Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);soundToggle.setOnClickListener(v->{sound[0]=!sound[0];soundToggle.setText(sound[0]?"Sound: on":"Sound: off");});
        // The tone generator is released at most once, whichever path ends the session first.
        Runnable complete=()->{if(finished[0])return;finished[0]=true;h.removeCallbacksAndMessages(null);if(calmVoice!=null)calmVoice.stop();if(!released[0]){released[0]=true;tone.release();}d.dismiss();if(afterDone!=null)afterDone.run();};
        // At second 60 the loop stops rescheduling itself, relabels the button Done or Continue to
        // grounding, and speaks a closing line. Before that, each tick looks up the phase for the
        // current second, announces it if a phase begins there, advances the counter and posts the
        // next tick one second later.
        Runnable r=new Runnable(){public void run(){if(sec[0]>=60){t.setText("Continue when you are ready");sub.setText("There is no expected result. Choose what would support you next.");close.setText(afterDone==null?"Done":"Continue to grounding");if(calmVoice!=null)calmVoice.stop();speakCoachCue("The breathing practice has ended. No particular result was required.","साँस का अभ्यास समाप्त हुआ। कोई खास परिणाम ज़रूरी नहीं था।");if(!released[0]){released[0]=true;tone.release();}return;}BreathingRhythm.Phase phase=BreathingRhythm.phaseAt(sec[0]);if(BreathingRhythm.isPhaseStart(sec[0])){if(phase==BreathingRhythm.Phase.INHALE){t.setText("Breathe in");speakCoachCue("Breathe in.","साँस लें।");}else if(phase==BreathingRhythm.Phase.HOLD){t.setText("Hold softly");speakCoachCue("Hold softly.","हल्का रोकें।");}else{t.setText("Breathe out slowly");speakCoachCue("Breathe out slowly.","धीरे साँस छोड़ें।");}phaseCue(tone,vibrator,sound[0]);}sec[0]++;h.postDelayed(this,1000);}};
        // Dismissing by any route stops the ticks and speech, releases the tone unless it was
        // already released, and clears activeCoachDialog if it still points here. It does not run
        // afterDone.
        close.setOnClickListener(v->complete.run()); d.setOnDismissListener(x->{h.removeCallbacksAndMessages(null);if(calmVoice!=null)calmVoice.stop();if(!released[0]){released[0]=true;tone.release();}if(activeCoachDialog==d)activeCoachDialog=null;}); d.show(); h.post(r);
    }
    /**
     * Plays a 75 ms beep when sound is on. It also vibrates for 130 ms at amplitude 70 of 255 on
     * Android 8 and later, or plainly for 130 ms before that.
     */
    void phaseCue(ToneGenerator tone,Vibrator vibrator,boolean sound){if(sound)tone.startTone(ToneGenerator.TONE_PROP_BEEP,75);if(vibrator!=null){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)vibrator.vibrate(VibrationEffect.createOneShot(130,70));else vibrator.vibrate(130);}}
    /**
     * Interrupts any speech and speaks one cue. The mode comes from instructor_language. When that
     * is unset, it is English for English guidance and Bilingual otherwise, so a Hindi-only cue
     * needs the Hindi option to have been picked in a guide. Bilingual speaks the English line and
     * queues the Hindi line after it.
     */
    void speakCoachCue(String english,String hindi){if(calmVoice==null)return;calmVoice.stop();String mode=prefs.getString("instructor_language",prefs.getString("guidance_language","Hinglish").equals("English")?"English":"Bilingual");if(mode.equals("English")){calmVoice.setLanguage(Locale.ENGLISH);calmVoice.speak(english,TextToSpeech.QUEUE_FLUSH,null,"coach-cue");}else if(mode.equals("Hindi")){calmVoice.setLanguage(new Locale("hi","IN"));calmVoice.speak(hindi,TextToSpeech.QUEUE_FLUSH,null,"coach-cue");}else{calmVoice.setLanguage(Locale.ENGLISH);calmVoice.speak(english,TextToSpeech.QUEUE_FLUSH,null,"coach-en");calmVoice.setLanguage(new Locale("hi","IN"));calmVoice.speak(hindi,TextToSpeech.QUEUE_ADD,null,"coach-hi");}}

    /**
     * Five-step grounding in a fullscreen dialog. Each step shows its text, beeps and vibrates,
     * and speaks the English title or its Hindi line. whenFinished runs after Complete or Stop;
     * when it is null, a toast ends the session.
     */
    void startGroundingCoach(Runnable whenFinished) {
        String[] titles = {
                "Find 5 things you can see",
                "Notice 4 things you can feel",
                "Listen for 3 things you can hear",
                "Notice 2 things you can smell",
                "Notice 1 thing you can taste"
        };
        // Hindi cue for each step, in the same order as titles and instructions.
        String[] hindiTitles = {
                "\u0905\u092a\u0928\u0947 \u0906\u0938\u092a\u093e\u0938 \u092a\u093e\u0901\u091a \u091a\u0940\u091c\u0947\u0902 \u0926\u0947\u0916\u0947\u0902\u0964 \u0915\u094b\u0908 \u091c\u0932\u094d\u0926\u0940 \u0928\u0939\u0940\u0902 \u0939\u0948\u0964",
                "\u091a\u093e\u0930 \u091a\u0940\u091c\u094b\u0902 \u0915\u093e \u0938\u094d\u092a\u0930\u094d\u0936 \u092e\u0939\u0938\u0942\u0938 \u0915\u0930\u0947\u0902\u0964 \u0906\u0930\u093e\u092e \u0938\u0947 \u0938\u092e\u092f \u0932\u0947\u0902\u0964",
                "\u0924\u0940\u0928 \u0905\u0932\u0917 \u0906\u0935\u093e\u091c\u093c\u0947\u0902 \u0938\u0941\u0928\u0947\u0902\u0964 \u0915\u094b\u0908 \u091c\u0932\u094d\u0926\u0940 \u0928\u0939\u0940\u0902 \u0939\u0948\u0964",
                "\u0926\u094b \u0916\u0941\u0936\u092c\u0942 \u092f\u093e \u0917\u0902\u0927 \u092e\u0939\u0938\u0942\u0938 \u0915\u0930\u0947\u0902\u0964 \u0906\u0930\u093e\u092e \u0938\u0947 \u0938\u092e\u092f \u0932\u0947\u0902\u0964",
                "\u090f\u0915 \u0938\u094d\u0935\u093e\u0926 \u092e\u0939\u0938\u0942\u0938 \u0915\u0930\u0947\u0902, \u092f\u093e \u0915\u093f\u0938\u0940 \u0938\u093e\u092e\u093e\u0928\u094d\u092f \u0938\u094d\u0935\u093e\u0926 \u0915\u094b \u092f\u093e\u0926 \u0915\u0930\u0947\u0902\u0964"
        };
        String[] instructions = {
                "Look slowly. Name colours, shapes, light or ordinary objects. There is no time limit.",
                "Notice feet, clothing, the chair, temperature or another safe sensation. Take your time.",
                "Hear sounds nearby and farther away. No need to identify them perfectly or hurry.",
                "Notice what is available. If nothing is clear, remember two familiar neutral smells.",
                "Notice a current taste, sip water if available, or remember one familiar neutral taste."
        };
        // activeCoachDialog lets onNewIntent close this coach when an intent routes to another
        // screen.
        Dialog dialog = new Dialog(this,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        activeCoachDialog = dialog;
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(25),dp(32),dp(25),dp(28)); root.setBackgroundColor(Color.rgb(235,243,235));
        TextView step=text("STEP 1 OF 5",12,GREEN); step.setLetterSpacing(.15f); step.setGravity(Gravity.CENTER); root.addView(step);
        TextView icon=text("\u25c9",64,FOREST); icon.setGravity(Gravity.CENTER); icon.setPadding(0,dp(28),0,dp(18)); root.addView(icon);
        TextView title=text(titles[0],29,INK); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.setGravity(Gravity.CENTER); root.addView(title);
        TextView detail=text(instructions[0],16,MUTED); detail.setGravity(Gravity.CENTER); detail.setPadding(dp(10),dp(14),dp(10),dp(30)); root.addView(detail);
        Button next=button("I'm ready for the next step",GREEN); root.addView(next,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(58))); root.addView(gap(8));
        Button stop=button("Stop grounding",Color.rgb(110,120,115)); root.addView(stop,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54)));
        dialog.setContentView(root);
        // Single-element arrays so the lambdas below can share and update the step and finished state
        final int[] current={0}; final boolean[] finished={false};
        // Sound is always on in this coach. The tone generator is released once, by close or by
        // whichever dismissal happens first.
        Vibrator localVibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE); ToneGenerator tone=new ToneGenerator(AudioManager.STREAM_MUSIC,24);
        // Draws the step at current and cues it; on the last step the button reads Complete
        // grounding.
        Runnable renderStep=()->{ step.setText("STEP "+(current[0]+1)+" OF 5"); title.setText(titles[current[0]]); detail.setText(instructions[current[0]]); next.setText(current[0]==4?"Complete grounding":"I'm ready for the next step"); phaseCue(tone,localVibrator,true); speakCoachCue(titles[current[0]]+" Take your time. Continue only when you feel ready.",hindiTitles[current[0]]); };
        Runnable close=()->{ if(finished[0]) return; finished[0]=true; if(calmVoice!=null) calmVoice.stop(); tone.release(); dialog.dismiss(); if(whenFinished!=null) whenFinished.run(); else Toast.makeText(this,"Grounding ended. It is okay if your experience did not change.",Toast.LENGTH_LONG).show(); };
        // On the fifth step Next ends the session; on earlier steps it advances one step.
        next.setOnClickListener(v->{ if(current[0]>=4) close.run(); else { current[0]++; renderStep.run(); } }); stop.setOnClickListener(v->close.run());
        // A back dismissal stops speech, releases the tone if close has not already, and clears
        // activeCoachDialog, without running whenFinished. The first step is cued only after show,
        // so its speech starts with the dialog on screen.
        dialog.setOnDismissListener(d->{if(calmVoice!=null)calmVoice.stop();if(!finished[0]){finished[0]=true;tone.release();}if(activeCoachDialog==dialog)activeCoachDialog=null;}); dialog.show(); renderStep.run();
    }
    /**
     * Accuracy changes are ignored; only the step totals in onSensorChanged are used.
     */
    @Override public void onAccuracyChanged(Sensor s,int a){}
}
