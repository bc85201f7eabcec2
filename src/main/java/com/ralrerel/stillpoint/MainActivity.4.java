package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends Activity implements SensorEventListener {
    SharedPreferences prefs;
    LinearLayout content;

    static final int FOREST = Color.rgb(21, 61, 52);
    static final int GREEN = Color.rgb(44, 106, 89);
    static final int MINT = Color.rgb(224, 239, 224);
    static final int INK = Color.rgb(24, 51, 45);
    static final int MUTED = Color.rgb(102, 121, 113);

    void addBalanceCard(int estimated) {
        LinearLayout special = card(Color.rgb(255, 242, 224));
        special.addView(text("A gentle way to rebalance", 20, INK));
        ((TextView) special.getChildAt(special.getChildCount()-1)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        special.addView(text("This is an estimate, not a debt. Do not skip meals or use exercise as punishment. You can return to your normal balanced routine.", 13, MUTED));
        // The activity suggestions are capped at 300 kcal. For example, an estimate of 450 gives
        // 300, so walking is ceil(300 / 4.5) = 67 min, cycling ceil(300 / 7) = 43 min and yoga 100
        // min.
        int chargedKcal = Math.min(estimated, 300);
        int walk = (int) Math.ceil(chargedKcal / 4.5); // approximate brisk walking estimate
        int cycling = (int) Math.ceil(chargedKcal / 7.0);
        int yoga = (int) Math.ceil(chargedKcal / 3.0);
        special.addView(gap(8));
        special.addView(text("Optional activity equivalents for up to 300 kcal:", 14, INK));
        special.addView(text("• Comfortable brisk walk: about " + walk + " min\n• Easy cycling: about " + cycling + " min\n• Gentle yoga: about " + yoga + " min", 14, GREEN));
        // This extra notice appears only when the cap actually cut the estimate.
        if (estimated > 300) special.addView(text("The estimate is larger than one gentle session. Do not try to compensate all at once; spread normal movement across several days.", 13, Color.rgb(170, 80, 65)));
        special.addView(text("Actual energy use varies with body size, pace, fitness and health. Stop for pain, dizziness, chest pain or unusual breathlessness.", 12, MUTED));
        content.addView(special); content.addView(gap(12));
    }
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
        // Records come back newest first because saveJournalEntry prepends. The -1 limit keeps
        // trailing empty fields, so an entry saved with empty trigger and helped still yields five
        // parts, and the isEmpty checks below hide them.
        for (String line : saved.split("§")) {
            String[] p = line.split("\\|", -1);
            LinearLayout c = card(Color.WHITE); c.addView(text(p[0], 12, MUTED));
            TextView t = text(p.length > 1 ? p[1] : "Reflection", 18, INK); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setPadding(0, dp(5), 0, dp(8)); c.addView(t);
            // Multi-line bodies are stored with "~" as the line break, because the record format
            // is a single string.
            c.addView(text(p.length > 2 ? p[2].replace("~", "\n") : "", 14, MUTED));
            if (p.length > 3 && !p[3].isEmpty()) c.addView(text("Trigger: " + p[3], 13, GREEN));
            if (p.length > 4 && !p[4].isEmpty()) c.addView(text("Helped: " + p[4], 13, GREEN));
            content.addView(c); content.addView(gap(10));
        }
    }
    void quickJournalDialog() {
        LinearLayout f = form();
        // The slider runs from 0 to 10 and starts at 5. The label is updated on every change so it
        // matches the saved value.
        TextView level = text("Intensity: 5/10", 15, INK); SeekBar s = new SeekBar(this); s.setMax(10); s.setProgress(5);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar a,int p,boolean b){level.setText("Intensity: "+p+"/10");}public void onStartTrackingTouch(SeekBar a){}public void onStopTrackingTouch(SeekBar a){}});
        Spinner emotion = choice(new String[]{"Worried","Restless","Low","Irritated","Numb"});
        Spinner trigger = choice(new String[]{"Not sure","Work","Sleep","Health","Relationship"});
        Spinner helped = choice(new String[]{"Slow breathing","Short walk","Talk to someone","Rest","Professional support"});
        EditText note = input("Anything you want to put down? A few words are enough."); note.setMinLines(3);
        f.addView(level); f.addView(s); f.addView(text("Closest feeling", 13, INK)); f.addView(emotion); f.addView(text("What may have set it off?", 13, INK)); f.addView(trigger); f.addView(text("What might help next?", 13, INK)); f.addView(helped); f.addView(note);
        // The title combines the chosen feeling and the intensity, for example "Worried · 7/10".
        // The trigger and helped choices go into their own fields.
        showJournalForm("60-second check-in", f, () -> saveJournalEntry(emotion.getSelectedItem() + " · " + s.getProgress() + "/10", note.getText().toString(), trigger.getSelectedItem().toString(), helped.getSelectedItem().toString()));
    }
    void dailyDiaryDialog() {
        LinearLayout f = form();
        EditText day = journalField(f, "How was your day?", "Write freely about what happened."); EditText gratitude = journalField(f, "Something you appreciated", "A person, moment, place, or small comfort."); EditText hardest = journalField(f, "A difficult moment", "What felt hard today?"); EditText care = journalField(f, "How did you care for yourself?", "Rest, food, movement, boundaries, or reaching out.");
        TextView mood = text("Overall mood: 5/10", 15, INK); SeekBar s = new SeekBar(this); s.setMax(10); s.setProgress(5); s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar a,int p,boolean b){mood.setText("Overall mood: "+p+"/10");}public void onStartTrackingTouch(SeekBar a){}public void onStopTrackingTouch(SeekBar a){}});
        f.addView(mood); f.addView(s);
        showJournalForm("Regular daily diary", f, () -> saveJournalEntry("Daily diary · " + s.getProgress() + "/10", "Day: " + day.getText() + "~Appreciated: " + gratitude.getText() + "~Difficult moment: " + hardest.getText() + "~Self-care: " + care.getText(), "", ""));
    }
    void cbtJournalDialog() {
        LinearLayout f = form(); f.addView(text("Look at the thought—not through it. Skip anything that feels unhelpful.", 13, MUTED));
        EditText situation = journalField(f, "1. What happened?", "Only the facts of the situation."); EditText thought = journalField(f, "2. What thought appeared automatically?", "For example: I won’t be able to handle this."); EditText emotion = journalField(f, "3. What emotion did you notice?", "Anxious, afraid, ashamed…"); EditText support = journalField(f, "4. What supports this thought?", "Facts—not guesses."); EditText against = journalField(f, "5. What does not support it?", "Exceptions, past coping, another view."); EditText balanced = journalField(f, "6. What is a kinder, balanced thought?", "What would you say to a friend?");
        TextView intensity = text("Emotion intensity now: 5/10", 15, INK); SeekBar s = new SeekBar(this); s.setMax(10); s.setProgress(5); s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar a,int p,boolean b){intensity.setText("Emotion intensity now: "+p+"/10");}public void onStartTrackingTouch(SeekBar a){}public void onStopTrackingTouch(SeekBar a){}});
        f.addView(intensity); f.addView(s);
        // The CBT title carries the named emotion. Trigger and helped are fixed labels, so CBT
        // cards always show both lines.
        showJournalForm("Guided CBT thought record", f, () -> saveJournalEntry("CBT · " + emotion.getText() + " · " + s.getProgress() + "/10", "Situation: " + situation.getText() + "~Automatic thought: " + thought.getText() + "~Evidence for: " + support.getText() + "~Evidence against: " + against.getText() + "~Balanced thought: " + balanced.getText(), "CBT thought record", "Balanced perspective"));
    }
    Spinner choice(String[] items) { Spinner s=new Spinner(this); s.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)); return s; }
    EditText journalField(LinearLayout parent, String label, String hint) { TextView t=text(label,14,INK); t.setPadding(0,dp(10),0,0); parent.addView(t); EditText e=input(hint); e.setMinLines(2); parent.addView(e); return e; }
    /**
     * The Save listener is attached in OnShowListener because getButton only returns the button
     * once the dialog is showing. Save runs the caller's action, closes the dialog and rebuilds
     * the journal screen so the new entry appears at the top.
     */
    void showJournalForm(String title, LinearLayout inner, Runnable save) { ScrollView sv=new ScrollView(this); sv.addView(inner); AlertDialog d=new AlertDialog.Builder(this).setTitle(title).setView(sv).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create(); d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(y -> { save.run(); d.dismiss(); showJournal(); })); d.show(); }

    /**
     * Each journal entry is one string of five "|"-separated fields: time, title, body, trigger,
     * helped. Entries are joined with "§", newest first. Title and body turn "|" into "/" and "§"
     * into a space so they cannot split a record. Trigger and helped only have "|" replaced.
     */
    void saveJournalEntry(String title, String body, String trigger, String helped) {
        String t=title.replace("|","/").replace("§"," "), b=body.replace("|","/").replace("§"," ");
        // The timestamp is stored as display text in the device locale and is only shown, never
        // parsed. A new entry is prepended, and "§" is added only when older entries exist, so the
        // first save stores a bare entry with no leading separator.
        String old=prefs.getString("journal",""); String entry=new SimpleDateFormat("EEE, d MMM · h:mm a", Locale.getDefault()).format(new Date())+"|"+t+"|"+b+"|"+trigger.replace("|","/")+"|"+helped.replace("|","/"); prefs.edit().putString("journal", entry+(!old.isEmpty()?"§"+old:"")).apply(); claimReward("journal", "journal_entry");
    }
    void showPlant() {
        reset("Extra care project", "Plant care", "Observe, photograph, and care for something living without needing perfect results.");
        String uri = prefs.getString("plant_photo", "");
        // Loading the saved photo URI can fail, for example when access was not kept. The error is
        // swallowed so the screen still renders with an empty image area.
        if (!uri.isEmpty()) { ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); try{img.setImageURI(Uri.parse(uri));}catch(Exception ignored){} img.setBackground(bg(MINT,24)); content.addView(img, new LinearLayout.LayoutParams(-1, dp(210))); content.addView(gap(12)); }
        LinearLayout c = card(Color.WHITE); TextView name = text(prefs.getString("plant_name","My plant"), 22, INK); name.setTypeface(Typeface.DEFAULT, Typeface.BOLD); c.addView(name); TextView note = text(prefs.getString("plant_note","Add the first growth observation."), 14, MUTED); note.setPadding(0,dp(7),0,dp(14)); c.addView(note); Button p=button(uri.isEmpty()?"Add growth photo":"Update growth photo", GREEN); p.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i,42);}); c.addView(p); Button n=new Button(this); n.setAllCaps(false); n.setText("Write growth note · +15 points"); n.setOnClickListener(v->plantNoteDialog()); c.addView(n); content.addView(c);
    }
    /**
     * Every save adds 15 to plant_points, even if the name and note are unchanged.
     */
    void plantNoteDialog() { LinearLayout f=form(); EditText name=input("Plant name"); name.setText(prefs.getString("plant_name","My plant")); EditText note=input("New leaf, height, soil, watering…"); note.setMinLines(3); f.addView(name); f.addView(gap(10)); f.addView(note); new AlertDialog.Builder(this).setTitle("Plant check-in").setView(f).setPositiveButton("Save",(d,w)->{prefs.edit().putString("plant_name",name.getText().toString()).putString("plant_note",note.getText().toString()).putInt("plant_points",prefs.getInt("plant_points",0)+15).apply();showPlant();}).setNegativeButton("Cancel",null).show(); }
    /**
     * Request 700 returns from an app opened during a detox. The essential-session flag is cleared
     * first, and the block screen is reopened only while detox is on and detox_until is still in
     * the future. SINGLE_TOP with CLEAR_TOP reuses an existing block screen instead of stacking a
     * second one. For request 42, the persistable read grant lets the chosen photo load after a
     * restart. If the grant fails, the URI is still saved.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == 700) { prefs.edit().putBoolean("detox_essential_session", false).apply(); if (prefs.getBoolean("detox_active", false) && prefs.getLong("detox_until", 0) > System.currentTimeMillis()) startActivity(new Intent(this, DetoxBlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)); return; } if (requestCode==42 && resultCode==RESULT_OK && data!=null && data.getData()!=null){try{getContentResolver().takePersistableUriPermission(data.getData(),Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){} prefs.edit().putString("plant_photo",data.getData().toString()).apply(); showPlant();}
    }

    void showCooking() {
        reset("One enjoyable task", "Weekly cooking", "Choose a manageable Indian recipe. The goal is engagement, not perfection.");
        String diet=prefs.getString("diet","Vegetarian");
        // The dish changes once per week: milliseconds become whole days since the epoch, then
        // whole weeks, then one of five slots. For example, 19675 days gives week 2810 and index
        // 0. Any diet value other than "Vegetarian" uses the non-vegetarian list.
        String[] veg={"Vegetable poha","Moong dal khichdi","Paneer bhurji with roti","Vegetable pulao","Idli and sambar"}, non={"Egg bhurji with roti","Simple chicken curry","Fish curry and rice","Chicken pulao","Egg curry"}; String pick=(diet.equals("Vegetarian")?veg:non)[(int)(System.currentTimeMillis()/86400000L/7)%5];
        LinearLayout c=card(Color.rgb(255,242,224)); c.addView(eyebrow(diet + " suggestion")); TextView t=text(pick,25,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(0,dp(12),0,dp(7)); c.addView(t); c.addView(text("Make it once this week. A simpler version still counts.",14,MUTED)); content.addView(c); content.addView(gap(12));
        Button b=button("Choose food preference",GREEN); b.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Weekly cooking preference").setItems(new String[]{"Vegetarian","Non-vegetarian"},(d,w)->{prefs.edit().putString("diet",w==0?"Vegetarian":"Non-vegetarian").apply();showCooking();}).show()); content.addView(b);
    }
    void showCommunity() {
        reset("Anonymous peer support", "Stillpoint Circle", "Live, text-only community. No photos, phone numbers, emails, links, usernames, or addresses.");
        // Checks run in this order: sign-in, then the locally remembered consent, then the server
        // fetch.
        if (!ServerApi.signedIn(this)) {
            LinearLayout c=card(MINT); TextView t=text("Two-step sign-in required",21,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); c.addView(t); c.addView(text("Community needs a verified account to reduce impersonation. Your private records do not need to sync.",14,MUTED)); Button b=button("Open Account & Sync",FOREST); b.setOnClickListener(v->showOnlineSync()); c.addView(gap(10)); c.addView(b); content.addView(c); return;
        }
        if (!prefs.getBoolean("community_terms_accepted", false)) { showCommunityConsent(); return; }
        Button post=button("+ Share safely",FOREST); post.setOnClickListener(v->communityDialog()); content.addView(post); content.addView(gap(10)); content.addView(text("Loading live circle…",14,MUTED));
        // The local consent flag only mirrors the server. If the server reports that consent is
        // required, the flag is cleared and the consent card is shown instead of the feed.
        ServerApi.get(this, "/community", (r, e) -> { if (e != null) { if ("community_consent_required".equals(e)) { prefs.edit().putBoolean("community_terms_accepted", false).apply(); showCommunityConsent(); return; } Toast.makeText(this,e,Toast.LENGTH_LONG).show(); return; } renderCommunity(r); renderGroups(r); });
    }
    /**
     * Both boxes must be ticked before anything is sent. The local flag is set only after the
     * server accepts the consent. The catch covers JSONObject.put, which declares JSONException.
     */
    void showCommunityConsent() { LinearLayout c=card(Color.rgb(255, 242, 224)); TextView t=text("Before joining Stillpoint Circle",21,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); c.addView(t); c.addView(text("Circle is for adults aged 18 or older. Private chat needs mutual consent. Never share contact details, links, photos, addresses, threats, self-harm instructions, sexual content, or medical misinformation. You can report and block unsafe members.",14,MUTED)); CheckBox age=new CheckBox(this); age.setText("I confirm that I am 18 or older"); CheckBox rules=new CheckBox(this); rules.setText("I accept the Community Rules and Terms"); c.addView(age); c.addView(rules); Button read=button("Read full Terms",GREEN); read.setOnClickListener(v->openWebPage("https://app.example/terms")); Button enter=button("Agree and enter Circle",FOREST); enter.setOnClickListener(v->{ if(!age.isChecked()||!rules.isChecked()){Toast.makeText(this,"Both confirmations are required.",Toast.LENGTH_LONG).show();return;} try{ServerApi.post(this,"/community/consent",new JSONObject().put("accept_terms",true).put("confirm_age_18",true),(r,e)->{if(e!=null){Toast.makeText(this,e,Toast.LENGTH_LONG).show();return;}prefs.edit().putBoolean("community_terms_accepted",true).apply();showCommunity();});}catch(Exception ex){Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();} }); c.addView(read); c.addView(gap(8)); c.addView(enter); content.addView(c); }
}
