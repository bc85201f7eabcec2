package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity implements SensorEventListener {
    static final int FOREST = Color.rgb(21, 61, 52), GREEN = Color.rgb(44, 106, 89),
        CREAM = Color.rgb(245, 246, 239), MINT = Color.rgb(224, 239, 224), INK = Color.rgb(24, 51, 45),
        MUTED = Color.rgb(102, 121, 113);

    interface DetoxModeChoice { void selected(String mode); }

    SharedPreferences prefs;
    LinearLayout root, content;
    /**
     * -1 means no calm check-in is in progress. Real scores range from 2 to 10.
     */
    int pendingCalmBefore = -1;
    TextToSpeech calmVoice;

    void trustedSupport() {
        Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "I’m having a difficult moment and would appreciate some company or a phone call. Are you available?");
        // The catch covers the case where no app can receive the share, so the user gets a message
        // instead of a crash.
        try { startActivity(Intent.createChooser(send, "Share with someone you trust")); }
        catch (Exception e) { Toast.makeText(this, "No sharing app is available.", Toast.LENGTH_LONG).show(); }
    }

    void themeDialog() {
        String[] names = {"Sage calm", "Lavender dusk", "Warm sunrise", "Midnight focus"};
        new AlertDialog.Builder(this).setTitle("Choose appearance").setItems(names, (d,i) -> {
            // The stored index selects from bg below, so names and bg must keep the same order and
            // length.
            prefs.edit().putInt("theme", i).apply();
            int[] bg = {CREAM, Color.rgb(246,242,252), Color.rgb(255,247,235), Color.rgb(226,236,233)};
            root.setBackgroundColor(bg[i]);
            Toast.makeText(this, names[i] + " selected", Toast.LENGTH_SHORT).show();
            showMore();
        }).show();
    }

    void showDetox() {
        reset("Protect the sleeping cycle", "Night mobile detox", "Choose Soft Detox or Hard Detox when you activate a protected session.");
        boolean hasStrongPermission = DetoxAccessibilityService.isEnabled(this);
        // Detox counts as active only while the flag is set and detox_until is still in the
        // future. A flag left set after the morning time reads as inactive.
        boolean nightActive = prefs.getBoolean("detox_active", false) && prefs.getLong("detox_until", 0L) > System.currentTimeMillis();
        String activeMode = prefs.getString("detox_protection_mode", "focus");

        LinearLayout status = card(nightActive ? FOREST : MINT);
        TextView title = text(nightActive ? "Detox is active" : "Detox is ready", 24, nightActive ? Color.WHITE : INK); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); status.addView(title);
        // Only "focus" is shown as Soft Detox; any other stored mode is labelled Hard Detox.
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
        night.addView(text(DetoxTotp.isConfigured(this) ? "Trusted-person Authenticator is ready" : "Trusted-person Authenticator is not paired", 16, INK));
        night.addView(text("A trusted person keeps the rotating emergency code. No unlock code is sent through WhatsApp or copied to the clipboard.", 12, MUTED));
        Button setupPin = button(DetoxTotp.isConfigured(this) ? "Change trusted Authenticator pairing" : "Pair trusted Authenticator", GREEN);
        setupPin.setOnClickListener(v -> setTrustedDetoxPin()); night.addView(gap(9)); night.addView(setupPin);
        night.addView(gap(12)); night.addView(text("Unlock automatically in the morning", 14, INK));
        Spinner morning = new Spinner(this);
        String[] times = {"6:00 AM", "7:00 AM", "8:00 AM", "9:00 AM"};
        morning.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, times));
        // Spinner index is hour minus 6, so the default 7 selects index 1, "7:00 AM". Math.max
        // keeps a stored hour below 6 at the first entry.
        morning.setSelection(Math.max(0, prefs.getInt("detox_hour", 7) - 6));
        night.addView(morning);
        night.addView(gap(14));
        Button start = button(nightActive ? "Emergency unlock" : "Choose mode and activate", nightActive ? Color.rgb(180,77,70) : FOREST);
        // Adding 6 turns the spinner index back into an hour, matching the mapping above. Index 2
        // gives 8, "8:00 AM".
        start.setOnClickListener(v -> { if (nightActive) unlockDetox(); else activateDetox(morning.getSelectedItemPosition() + 6, hasStrongPermission); });
        night.addView(start); content.addView(night);

        content.addView(gap(12));
        LinearLayout limits = card(Color.rgb(255, 242, 224));
        TextView limitsTitle = text("Safety comes first", 18, INK); limitsTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); limits.addView(limitsTitle);
        limits.addView(text("Screen pinning can be exited with Android's system controls. Strong blocking can be disabled in Android Accessibility Settings. Emergency access must always remain available.", 13, MUTED));
        content.addView(limits);
    }

    void setTrustedDetoxPin() {
        // A fresh secret is made each time the dialog opens. It is saved only after a matching
        // code, so cancelling or failing keeps any earlier pairing.
        String secret = DetoxTotp.newSecret();
        LinearLayout dialog = form();
        dialog.addView(text("On the trusted person's phone: open Google Authenticator, tap +, choose Scan a QR code, and scan this screen. The QR is shown only during setup.", 13, MUTED));
        ImageView qr = new ImageView(this);
        try {
            // The matrix and bitmap must share the 640 × 640 size, because the loop below reads
            // every cell by pixel position.
            BitMatrix bits = new QRCodeWriter().encode(DetoxTotp.provisioningUri(secret), BarcodeFormat.QR_CODE, 640, 640);
            Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.RGB_565);
            for (int x = 0; x < 640; x++) for (int y = 0; y < 640; y++) bitmap.setPixel(x, y, bits.get(x, y) ? Color.BLACK : Color.WHITE);
            qr.setImageBitmap(bitmap);
        } catch (Exception e) { Toast.makeText(this, "Authenticator QR could not be created.", Toast.LENGTH_LONG).show(); return; }
        // A width of -1 is MATCH_PARENT, with the QR given a fixed height of 280 dp.
        dialog.addView(qr, new LinearLayout.LayoutParams(-1, dp(280)));
        EditText verify = input("Enter current 6-digit Authenticator code");
        // Numeric password input masks the digits while they are typed.
        verify.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        dialog.addView(verify);
        new AlertDialog.Builder(this).setTitle("Pair Google Authenticator").setView(dialog)
            .setNegativeButton("Cancel", null).setPositiveButton("Verify and save", (d,x) -> {
                // Surrounding spaces are trimmed before the code is checked against the unsaved
                // secret.
                if (!DetoxTotp.verifySecret(secret, verify.getText().toString().trim())) {
                    Toast.makeText(this, "Code did not match. Check both phones' automatic date and time, then pair again.", Toast.LENGTH_LONG).show();
                    return;
                }
                DetoxTotp.save(this, secret);
                Toast.makeText(this, "Google Authenticator paired successfully.", Toast.LENGTH_LONG).show();
                showDetoxHub();
            }).show();
    }
    void chooseDetoxMode(DetoxModeChoice callback) {
        new AlertDialog.Builder(this)
            .setTitle("Choose detox protection")
            .setItems(new String[]{"Soft Detox · recommended", "Hard Detox · Accessibility"}, (dialog, which) -> {
                // Index 0 is Soft ("focus") and index 1 is Hard ("strong"). Hard needs a second
                // confirmation, and declining it falls back to Soft instead of cancelling.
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

    void activateDetox(int morningHour, boolean hasStrongPermission) {
        chooseDetoxMode(mode -> prepareNightDetox(morningHour, mode));
    }

    void prepareNightDetox(int morningHour, String mode) {
        // Pairing is checked only after a mode has been chosen. Without it, nothing is stored and
        // no session starts.
        if (!DetoxTotp.isConfigured(this)) {
            Toast.makeText(this, "Pair the trusted person's Google Authenticator first.", Toast.LENGTH_LONG).show();
            return;
        }
        // The mode is stored before branching, so it is already saved if the user leaves for
        // Accessibility Settings.
        prefs.edit().putString("detox_protection_mode", mode).apply();
        if ("strong".equals(mode) && !DetoxAccessibilityService.isEnabled(this)) {
            // The pending action, hour and a five-minute setup window (5 × 60,000 = 300,000 ms)
            // are stored before Settings opens. The night session can then resume once the
            // permission is granted.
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

    void startNightDetox(int morningHour, String mode) {
        Calendar morning = Calendar.getInstance(); morning.set(Calendar.HOUR_OF_DAY, morningHour);
        morning.set(Calendar.MINUTE, 0); morning.set(Calendar.SECOND, 0); morning.set(Calendar.MILLISECOND, 0);
        // If the chosen hour has already passed today, the unlock moves to tomorrow. At 23:30 with
        // hour 7, today's 07:00 is past, so detox_until becomes tomorrow 07:00. At 03:00, today's
        // 07:00 is kept. An exact match also rolls over.
        if (morning.getTimeInMillis() <= System.currentTimeMillis()) morning.add(Calendar.DAY_OF_YEAR, 1);
        // Removing detox_pending_action here stops a deferred "night" request from running a
        // second time after this session has started.
        prefs.edit().putInt("detox_hour", morningHour).putString("detox_mode", "Night detox")
            .putString("detox_protection_mode", mode)
            .putBoolean("detox_active", true).putBoolean("detox_scheduled", false).putBoolean("detox_essential_session", false)
            .putLong("detox_until", morning.getTimeInMillis()).remove("detox_code").remove("detox_pending_action").apply();
        // Uses the same instant written to detox_until, so the stored end and the scheduled
        // restore agree.
        DetoxLauncher.scheduleRestore(this, morning.getTimeInMillis());
        if ("focus".equals(mode)) {
            startActivity(new Intent(this, DetoxBlockActivity.class));
        } else {
            showDetox();
        }
    }

    void unlockDetox() {
        EditText code = input("Enter 6-digit Authenticator code"); code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("Emergency unlock")
            .setMessage("Ask your trusted person for the current Google Authenticator code. Calls, messages and Settings remain available without it.").setView(code)
            .setPositiveButton("Unlock", (d, w) -> {
                if (DetoxTotp.verify(this, code.getText().toString())) {
                    // Success clears both active and scheduled flags, falls back to Soft mode and
                    // drops any open strong-setup window. detox_until is left as is, since the
                    // active check also needs the flag.
                    prefs.edit().putBoolean("detox_active", false).putBoolean("detox_scheduled", false).putString("detox_protection_mode", "focus").remove("detox_strong_setup_until").apply();
                    DetoxLauncher.setHidden(this, false); showDetox();
                } else Toast.makeText(this, "Authenticator code is incorrect or expired", Toast.LENGTH_LONG).show();
            }).setNegativeButton("Cancel", null).show();
    }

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

    void nameDialog() { EditText e=input("Your display name"); e.setText(prefs.getString("name","")); new AlertDialog.Builder(this).setTitle("Display name").setView(e).setPositiveButton("Save",(d,w)->{prefs.edit().putString("name",e.getText().toString()).apply(); showAccount();}).setNegativeButton("Cancel",null).show(); }

    LinearLayout form() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22),dp(10),dp(22),0);
        return box;
    }
    EditText input(String hint) {
        EditText field = new EditText(this); field.setHint(hint); field.setTextSize(16); field.setTextColor(INK); field.setHintTextColor(MUTED);
        field.setPadding(dp(14),dp(12),dp(14),dp(12)); field.setBackground(bg(CREAM,14)); return field;
    }
    void empty(String title, String body) {
        LinearLayout l=card(Color.WHITE); TextView t=text(title,19,INK); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); l.addView(t);
        TextView b=text(body,14,MUTED); b.setPadding(0,dp(7),0,0); l.addView(b); content.addView(l);
    }

    void quickCheck() {
        String[] levels = {"1 · Calm","3 · Uneasy","5 · Anxious","7 · Very anxious","9 · Overwhelmed"};
        new AlertDialog.Builder(this).setTitle("How intense is it?")
            .setItems(levels,(d,i)-> Toast.makeText(this,"Check-in saved · "+levels[i],Toast.LENGTH_LONG).show()).show();
    }

    void grounding() { startGroundingCoach(null); }

    void showRecoveryOnboarding() {
        String[] languages = {"Hinglish","हिन्दी","English"};
        // A one-element array lets the click lambda change the choice. Index 0 matches the
        // preselected "Hinglish".
        int[] selected = {0};
        AlertDialog language = new AlertDialog.Builder(this)
            .setTitle("Choose guidance language")
            .setMessage("Stillpoint works without login. You can change this later.")
            .setSingleChoiceItems(languages, 0, (d, which) -> selected[0] = which)
            .setPositiveButton("Continue", (d, which) -> {
                // Continue does not mark onboarding complete. That is set only when a tool is
                // picked or the recommended one is accepted in chooseCalmTool.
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
        // Back or an outside tap finishes onboarding without storing a language. Readers then fall
        // back to "Hinglish".
        language.setOnCancelListener(d -> {
            prefs.edit().putBoolean("onboarding_complete", true).apply();
            showHome();
        });
        language.show();
    }

    void chooseTrigger() {
        String[] triggers = {"Overthinking","Night or sleep","Heartbeat / health fear","Crowds or social situations","Driving or travelling","Something else"};
        new AlertDialog.Builder(this).setTitle("What usually feels difficult?")
            .setItems(triggers,(d,i)->{prefs.edit().putString("main_trigger",triggers[i]).apply();chooseCalmTool();})
            .setNegativeButton("Skip",(d,w)->chooseCalmTool()).setCancelable(true).show();
    }

    void chooseCalmTool() {
        String[] tools = {"Breathing with sound","Spoken grounding","Gentle vibration","Let Stillpoint choose"};
        new AlertDialog.Builder(this).setTitle("What helps you most?")
            .setItems(tools,(d,i)->{prefs.edit().putString("preferred_tool",tools[i]).putBoolean("onboarding_complete",true).apply();Toast.makeText(this,"Your private recovery plan is ready",Toast.LENGTH_LONG).show();showHome();})
            .setNegativeButton("Use recommended",(d,w)->{prefs.edit().putString("preferred_tool","Let Stillpoint choose").putBoolean("onboarding_complete",true).apply();showHome();})
            .setCancelable(true).show();
    }

    void applyVoiceLanguage() {
        // Does nothing until the speech engine exists.
        if (calmVoice == null) return;
        String language = prefs.getString("guidance_language", "Hinglish");
        // Every choice other than "English", including Hinglish and the Hindi entry, uses the
        // hi-IN voice.
        calmVoice.setLanguage(language.equals("English") ? Locale.ENGLISH : new Locale("hi", "IN"));
        calmVoice.setSpeechRate(0.82f); calmVoice.setPitch(0.95f);
    }

    void speakCalm(String english, String hindiOrHinglish) {
        if (calmVoice == null) return;
        String language = prefs.getString("guidance_language", "Hinglish");
        String spoken = language.equals("English") ? english : hindiOrHinglish;
        // QUEUE_FLUSH drops whatever is still being spoken, so a new prompt never waits behind an
        // old one.
        calmVoice.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, "stillpoint-calm");
    }

    void startCalmMeNow() {
        String[] levels = {"2 · Mild discomfort","4 · Noticeable discomfort","6 · Difficult","8 · Very difficult","10 · I need immediate support"};
        // Kept parallel to levels. The default selection, index 2, records 6.
        int[] values = {2, 4, 6, 8, 10};
        LinearLayout box = form(); box.addView(text("Choose only if this check-in feels useful. There is no right answer and no requirement to feel better after an exercise.", 14, MUTED)); box.addView(gap(8));
        Spinner level = choice(levels); level.setSelection(2); box.addView(level);
        new AlertDialog.Builder(this).setTitle("What is this moment like for you?")
            .setView(box).setPositiveButton("Try a support exercise", (d, which) -> {
                pendingCalmBefore = values[level.getSelectedItemPosition()];
                prefs.edit().putInt("calm_before", pendingCalmBefore).apply();
                // Stops any guidance still speaking before the breathing exercise starts.
                if (calmVoice != null) calmVoice.stop();
                // The callback goes on to grounding only while a before-score is pending. Finish
                // and Skip reset it to -1, so a late callback after that does nothing.
                startBreathing(() -> { if (pendingCalmBefore >= 0) continueCalmFlow(); });
            })
            .setNeutralButton("Contact support", (d,w)->trustedSupport()).setNegativeButton("Not now", null).setCancelable(true).show();
    }

    void continueCalmFlow() { startGroundingCoach(this::finishCalmCheck); }

    void finishCalmCheck() {
        String[] levels={"2 · More settled","4 · A little different","6 · About the same","8 · More uncomfortable","10 · I need additional support"};
        int[] values={2,4,6,8,10};
        LinearLayout box=form(); TextView prompt=text("Exercises affect people differently. Staying the same or feeling worse does not mean you did anything wrong.",14,MUTED); box.addView(prompt); box.addView(gap(8));
        Spinner after=choice(levels); after.setSelection(2); box.addView(after);
        new AlertDialog.Builder(this).setTitle("What do you notice now?").setView(box).setPositiveButton("Save check-in",(d,w)->{
            int value=values[after.getSelectedItemPosition()];
            // The count of handled moments rises only on Save, never on Skip.
            prefs.edit().putInt("calm_after",value).putInt("handled_moments",prefs.getInt("handled_moments",0)+1).putString("last_helpful_tool","Breathing + grounding").apply();
            pendingCalmBefore=-1;
            // Scores of 8 or 10 open an extra support dialog. showHome still runs below, so the
            // dialog appears over the home screen.
            if (value>=8) new AlertDialog.Builder(this).setTitle("Choose another kind of support")
                .setMessage("Stop the exercise if it is increasing discomfort. You can contact someone you trust, seek professional help, or use Urgent Help if you may be unsafe or have serious physical symptoms.")
                .setPositiveButton("Trusted person",(d2,w2)->trustedSupport()).setNegativeButton("Return home",null).show();
            else Toast.makeText(this,"Check-in saved. No particular outcome was required.",Toast.LENGTH_LONG).show();
            showHome();
        }).setNegativeButton("Skip",(d,w)->{pendingCalmBefore=-1;showHome();}).setCancelable(true).show();
    }

}
