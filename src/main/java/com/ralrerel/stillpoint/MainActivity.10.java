package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements SensorEventListener {
    static final int FOREST = Color.rgb(21, 61, 52);
    static final int GREEN = Color.rgb(44, 106, 89);

    SharedPreferences prefs;
    TextToSpeech calmVoice;
    /**
     * Refers to the breathing dialog currently open, and is cleared when that dialog is dismissed.
     */
    Dialog activeCoachDialog;

    void openMessageScreenV2(String title, String threadPath, String sendPath, String typingPath) {
        ServerApi.get(this, threadPath, (data, e) -> {
            if (e != null) { Toast.makeText(this, e, Toast.LENGTH_LONG).show(); return; }
            int mode = prefs.getInt("chat_theme", 0);
            // The chat_theme value indexes four-entry arrays, so it must stay within 0–3. The
            // theme picker writes only indexes 0–3, matching these arrays.
            int bg = new int[]{Color.rgb(239,244,235), Color.rgb(244,239,250), Color.rgb(255,242,229), Color.rgb(22,35,38)}[mode];
            int accent = new int[]{FOREST, Color.rgb(83,62,111), Color.rgb(130,76,54), Color.rgb(20,56,62)}[mode];
            Dialog d = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
            LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(bg);
            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8), dp(10), dp(8), dp(10)); top.setBackgroundColor(accent);
            Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); top.addView(back, new LinearLayout.LayoutParams(dp(56), dp(58)));
            LinearLayout who = new LinearLayout(this); who.setOrientation(LinearLayout.VERTICAL); TextView hdr = text(title, 19, Color.WHITE); hdr.setTypeface(Typeface.DEFAULT, Typeface.BOLD); TextView status = text("Anonymous · text only · be kind", 12, Color.rgb(199,219,211)); who.addView(hdr); who.addView(status); top.addView(who, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button theme = new Button(this); theme.setText("◐"); theme.setTextSize(20); theme.setTextColor(Color.WHITE); theme.setBackgroundColor(Color.TRANSPARENT); top.addView(theme, new LinearLayout.LayoutParams(dp(54), dp(54)));
            root.addView(top);
            ScrollView scroll = new ScrollView(this); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), dp(14), dp(12), dp(14)); scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(dp(7), dp(7), dp(7), dp(9)); composer.setBackgroundColor(mode == 3 ? Color.rgb(31,49,52) : Color.WHITE);
            Button emoji = new Button(this); emoji.setText("☺"); emoji.setTextSize(20); emoji.setBackgroundColor(Color.TRANSPARENT); composer.addView(emoji, new LinearLayout.LayoutParams(dp(54), dp(58)));
            EditText box = input("Message"); box.setSingleLine(false); box.setMaxLines(4); composer.addView(box, new LinearLayout.LayoutParams(0, dp(58), 1));
            Button send = button("➤", GREEN); send.setTextSize(20); composer.addView(send, new LinearLayout.LayoutParams(dp(62), dp(58)));
            root.addView(composer); d.setContentView(root); prepareChatWindow(d, composer);

            // A count of -1 means nothing has been rendered yet, so the next poll always draws the
            // list.
            Handler h = new Handler(Looper.getMainLooper()); final int[] count = {-1}; final long[] lastTyping = {0};
            // Each poll reschedules itself two seconds later, even after an error, and the chain
            // stops only once the dialog is no longer showing. The list is re-rendered only when
            // the message count changes, so a change that keeps the count the same is not redrawn.
            // Only the first typing entry's alias is shown.
            Runnable[] poll = new Runnable[1]; poll[0] = () -> ServerApi.get(this, threadPath, (m, err) -> { if (!d.isShowing()) return; if (err == null) { JSONArray messages = m.optJSONArray("messages"); JSONArray typing = m.optJSONArray("typing"); int n = messages == null ? 0 : messages.length(); if (n != count[0]) { count[0] = n; renderMessageList(list, messages); scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); } status.setText(typing != null && typing.length() > 0 ? typing.optJSONObject(0).optString("alias", "Someone") + " is typing  • • •" : "Online · anonymous · text only"); } h.postDelayed(poll[0], 2000); });
            // A typing notice is sent at most once every 2.5 seconds, and only while the box is
            // non-empty. The response is ignored.
            box.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ long now = System.currentTimeMillis(); if (s.length() > 0 && now - lastTyping[0] > 2500) { lastTyping[0] = now; ServerApi.post(MainActivity.this, typingPath, new JSONObject(), (r, er) -> {}); } } public void afterTextChanged(Editable s){} });
            // The chosen theme is saved and the open window is recoloured at once, using the same
            // colour tables as above.
            back.setOnClickListener(v -> d.dismiss()); theme.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Chat theme").setItems(new String[]{"Sage Calm", "Lavender", "Warm Sunset", "Midnight"}, (x,i) -> { prefs.edit().putInt("chat_theme", i).apply(); root.setBackgroundColor(new int[]{Color.rgb(239,244,235),Color.rgb(244,239,250),Color.rgb(255,242,229),Color.rgb(22,35,38)}[i]); top.setBackgroundColor(new int[]{FOREST,Color.rgb(83,62,111),Color.rgb(130,76,54),Color.rgb(20,56,62)}[i]); composer.setBackgroundColor(i == 3 ? Color.rgb(31,49,52) : Color.WHITE); }).show());
            // Emotion palette: inserts the chosen emoji at the cursor.
            emoji.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Add an emotion").setItems(new String[]{"❤️ Care","🤗 Support","🌿 Calm","🙏 Grateful","😊 Hopeful","😟 Anxious"}, (x,i) -> { String[] emojis={"❤️","🤗","🌿","🙏","😊","😟"}; box.getText().insert(box.getSelectionStart(), emojis[i] + " "); }).show());
            // Send is disabled while posting, so one tap sends one message. On success, count is
            // reset to -1 to force a redraw. The pending poll is removed before the immediate one
            // so that only one polling chain runs.
            send.setOnClickListener(v -> { String t = box.getText().toString().trim(); if (t.isEmpty()) return; send.setEnabled(false); ServerApi.post(this, sendPath, json("body", t), (resp, err) -> { send.setEnabled(true); if (err != null) { box.setError(err); return; } box.setText(""); count[0] = -1; h.removeCallbacks(poll[0]); h.post(poll[0]); }); });
            // Dismissing the dialog removes all pending polls. On show, the initially fetched
            // messages are drawn and polling starts after 1.5 seconds.
            d.setOnDismissListener(x -> h.removeCallbacksAndMessages(null)); d.setOnShowListener(x -> { renderMessageList(list, data.optJSONArray("messages")); count[0] = data.optJSONArray("messages") == null ? 0 : data.optJSONArray("messages").length(); scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); h.postDelayed(poll[0], 1500); }); d.show();
        });
    }

    void urgent(){
        // Item 0 shows emergency guidance, item 1 starts the panic flow, and any other item opens
        // trusted support.
        new AlertDialog.Builder(this).setTitle("What support do you need?").setItems(new String[]{"I may be in immediate danger", "I am having a panic episode", "Contact my trusted person"}, (d, i) -> {
            if (i == 0) new AlertDialog.Builder(this).setTitle("Get help now").setMessage("If you may harm yourself, cannot stay safe, have severe/new chest pain, fainting or serious breathing difficulty, call emergency services now. India: 112. Tele-MANAS: 14416. Stillpoint is not an emergency service.").setPositiveButton("Call 112", (dia,w)-> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))).setNegativeButton("Close", null).show();
            else if (i == 1) startCalmMeNow(); else trustedSupport();
        }).show();
    }
    void startBreathing(){ startBreathing(null); }
    /**
     * afterDone runs only when the session ends through complete, not when the dialog is dismissed
     * another way.
     */
    void startBreathing(Runnable afterDone){
        Dialog d=new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen); activeCoachDialog=d; LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setGravity(Gravity.CENTER); p.setPadding(dp(24),dp(30),dp(24),dp(30)); p.setBackgroundColor(FOREST);
        TextView eyebrow=text("EYES-FREE VOICE-COACHED BREATHING",12,Color.rgb(177,205,194)); eyebrow.setLetterSpacing(.12f); eyebrow.setGravity(Gravity.CENTER); p.addView(eyebrow);
        TextView circle=text("◎",92,Color.WHITE); circle.setGravity(Gravity.CENTER); circle.setBackground(bg(Color.rgb(48,91,78),120)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(230),dp(230)); lp.setMargins(0,dp(28),0,dp(20)); p.addView(circle,lp);
        TextView t=text("Get comfortable",31,Color.WHITE); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setGravity(Gravity.CENTER); p.addView(t); TextView sub=text("Join the rhythm only if it feels comfortable. Breathe naturally, skip the hold, or finish whenever you choose.",16,Color.rgb(210,230,222)); sub.setGravity(Gravity.CENTER); sub.setPadding(dp(8),dp(12),dp(8),dp(24)); p.addView(sub);
        Button soundToggle=button("Sound: on", Color.rgb(55,99,85)); p.addView(soundToggle,new LinearLayout.LayoutParams(-1,dp(52))); p.addView(gap(8));
        Button close=button("Finish when ready", Color.rgb(67,111,97)); p.addView(close, new LinearLayout.LayoutParams(-1, dp(58))); d.setContentView(p);
        // One-element arrays let the lambdas change shared state. The tone volume is 24 on a 0–100
        // scale.
        Handler h=new Handler(Looper.getMainLooper());final int[] sec={0};final boolean[] released={false};final boolean[] finished={false};final boolean[] sound={true};ToneGenerator tone=new ToneGenerator(AudioManager.STREAM_MUSIC,24);Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);soundToggle.setOnClickListener(v->{sound[0]=!sound[0];soundToggle.setText(sound[0]?"Sound: on":"Sound: off");});
        // The tone generator is released at most once, whichever path ends the session first.
        Runnable complete=()->{if(finished[0])return;finished[0]=true;h.removeCallbacksAndMessages(null);if(calmVoice!=null)calmVoice.stop();if(!released[0]){released[0]=true;tone.release();}d.dismiss();if(afterDone!=null)afterDone.run();};
        // Ticks once a second. After 60 ticks it stops rescheduling and releases the tone, but the
        // dialog stays open until the user closes it. Cues play only on the first second of each
        // phase, and sec is advanced after the check.
        Runnable r=new Runnable(){public void run(){if(sec[0]>=60){t.setText("Continue when you are ready");sub.setText("There is no expected result. Choose what would support you next.");close.setText(afterDone==null?"Done":"Continue to grounding");if(calmVoice!=null)calmVoice.stop();speakCoachCue("The breathing practice has ended. No particular result was required.","साँस का अभ्यास समाप्त हुआ। कोई खास परिणाम ज़रूरी नहीं था।");if(!released[0]){released[0]=true;tone.release();}return;}BreathingRhythm.Phase phase=BreathingRhythm.phaseAt(sec[0]);if(BreathingRhythm.isPhaseStart(sec[0])){if(phase==BreathingRhythm.Phase.INHALE){t.setText("Breathe in");speakCoachCue("Breathe in.","साँस लें।");}else if(phase==BreathingRhythm.Phase.HOLD){t.setText("Hold softly");speakCoachCue("Hold softly.","हल्का रोकें।");}else{t.setText("Breathe out slowly");speakCoachCue("Breathe out slowly.","धीरे साँस छोड़ें।");}phaseCue(tone,vibrator,sound[0]);}sec[0]++;h.postDelayed(this,1000);}};
        // The dismiss listener also covers back-press dismissal. activeCoachDialog is cleared only
        // if it still points at this dialog, so a newer session's reference survives.
        close.setOnClickListener(v->complete.run()); d.setOnDismissListener(x->{h.removeCallbacksAndMessages(null);if(calmVoice!=null)calmVoice.stop();if(!released[0]){released[0]=true;tone.release();}if(activeCoachDialog==d)activeCoachDialog=null;}); d.show(); h.post(r);
    }
    /**
     * Gives a 75 ms beep when sound is on and a 130 ms vibration at amplitude 70 of 255. Devices
     * below API 26 get a vibration without amplitude control.
     */
    void phaseCue(ToneGenerator tone,Vibrator vibrator,boolean sound){if(sound)tone.startTone(ToneGenerator.TONE_PROP_BEEP,75);if(vibrator!=null){if(Build.VERSION.SDK_INT>=26)vibrator.vibrate(VibrationEffect.createOneShot(130,70));else vibrator.vibrate(130);}}
    /**
     * When instructor_language is unset, the mode defaults to English if guidance_language is
     * "English" and otherwise to Bilingual. Any value other than English or Hindi speaks both
     * languages. stop() drops the previous cue. QUEUE_ADD makes the Hindi line follow the English
     * one instead of replacing it.
     */
    void speakCoachCue(String english,String hindi){if(calmVoice==null)return;calmVoice.stop();String mode=prefs.getString("instructor_language",prefs.getString("guidance_language","Hinglish").equals("English")?"English":"Bilingual");if(mode.equals("English")){calmVoice.setLanguage(Locale.ENGLISH);calmVoice.speak(english,TextToSpeech.QUEUE_FLUSH,null,"coach-cue");}else if(mode.equals("Hindi")){calmVoice.setLanguage(new Locale("hi","IN"));calmVoice.speak(hindi,TextToSpeech.QUEUE_FLUSH,null,"coach-cue");}else{calmVoice.setLanguage(Locale.ENGLISH);calmVoice.speak(english,TextToSpeech.QUEUE_FLUSH,null,"coach-en");calmVoice.setLanguage(new Locale("hi","IN"));calmVoice.speak(hindi,TextToSpeech.QUEUE_ADD,null,"coach-hi");}}
}
