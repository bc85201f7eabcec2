package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity implements SensorEventListener {
    SharedPreferences prefs;
    LinearLayout content;
    TextView stepProgress;
    SensorManager sensorManager;
    Sensor stepSensor;
    String visibleScreen = "home";
    static final int GREEN = Color.rgb(44, 106, 89);
    static final int FOREST = Color.rgb(21, 61, 52);
    static final int MINT = Color.rgb(224, 239, 224);
    static final int INK = Color.rgb(24, 51, 45);
    static final int MUTED = Color.rgb(102, 121, 113);

    void showMore() {
        reset("Everything in one place", "More", "Community, insights, your private account, appearance, and digital wellbeing.");
        LinearLayout d=menuCard("☾","Mobile detox","Night protection or a custom phone-free time window.",FOREST,v->showDetoxHub());
        // Recolours text for the dark card. The first child gets pale green and the rest white.
        for(int i=0;i<d.getChildCount();i++)if(d.getChildAt(i) instanceof TextView)((TextView)d.getChildAt(i)).setTextColor(i==0?Color.rgb(157,209,191):Color.WHITE);
        content.addView(d); content.addView(gap(10));
        addMenuGrid(content,menuCard("◌","Community","Anonymous, text-only peer reflections with safety rules.",Color.rgb(238,231,250),v->showCommunity()),menuCard("↗","Insights","See progress across activities, journals, food, and care.",MINT,v->showInsights()));
        addMenuGrid(content,menuCard("○","Account & Sync","Local profile, optional cloud sync, and two-step login.",Color.WHITE,v->showAccountHub()),menuCard("◐","Themes","Choose Sage, Lavender, Sunrise, or Midnight.",Color.rgb(255,242,224),v->themeDialog()));
    }
    /**
     * Horizontal spacer of w dp with a 1px height.
     */
    View gapView(int w){Space s=new Space(this);s.setLayoutParams(new LinearLayout.LayoutParams(dp(w),1));return s;}
    LinearLayout miniCard(String sub,String title,String emoji){LinearLayout c=card(Color.WHITE); c.addView(text(emoji,25,GREEN)); TextView t=text(title,18,INK); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(0,dp(17),0,dp(4)); c.addView(t); c.addView(text(sub,12,MUTED)); return c;}

    /**
     * Uses the same "task_<i>" keys as showTasks, so ticks here change the same completion state.
     */
    void showTasksLegacy() {
        reset("Gentle daily rhythm", "Today’s tasks","One completed action is progress. There is no punishment for restarting.");
        String[] titles={"Morning light","Water and breakfast","One-minute breathing","5-minute mindful walk","Connect with someone safe","Hobby time","Evening diary","Sleep wind-down"};
        String[] notes={"Sit near daylight or step outside.","Give your body a gentle start.","Practice while calm so it feels familiar.","Move slowly and notice your surroundings.","A message or short conversation counts.","Do something enjoyable, not productive.","Write one feeling and one small win.","Dim screens and prepare for rest."};
        for(int i=0;i<8;i++){
            String key="task_"+i;
            LinearLayout card=card(Color.WHITE);LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox box=new CheckBox(this);box.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[]{}},new int[]{GREEN,MUTED}));box.setChecked(prefs.getBoolean(key,false));row.addView(box,new LinearLayout.LayoutParams(dp(48),dp(48)));
            LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);TextView title=text(titles[i],17,INK);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);text.addView(title);text.addView(text(notes[i],13,MUTED));row.addView(text,new LinearLayout.LayoutParams(0,-2,1));card.addView(row);
            // Each tick is saved at once, so the state survives leaving the screen.
            box.setOnCheckedChangeListener((x,on)->prefs.edit().putBoolean(key,on).apply());
            content.addView(card);content.addView(gap(10));
        }
    }

    void showTasks() {
        visibleScreen="tasks";
        reset("Gentle daily rhythm", "Today’s activities","Set a time once. Stillpoint can notify you 10 minutes early, even when the app is closed.");
        // Rollover must run before the counts below, or yesterday's ticks would be shown as
        // today's.
        rollActivityDay(new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date()));
        creditFinishedDetox();
        int enabled=0,done=0;
        // Only enabled built-ins count toward the total, while every custom task counts.
        for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++) if(taskEnabled(i)){enabled++;if(prefs.getBoolean("task_"+i,false))done++;}
        for(int id:customTaskIds()){enabled++;if(prefs.getBoolean("task_"+id,false))done++;}
        // The stored balance excludes today's completions until rollover, so they are added here.
        // Example: 40 stored with 3 done → 70.
        int accurateEarned = prefs.getInt("care_points",0)+done*10;
        LinearLayout balance=card(MINT); balance.addView(eyebrow("Today’s care balance")); TextView b=text(done+" of "+enabled+" completed", 23,INK); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setPadding(0,dp(8),0,dp(5)); balance.addView(b); balance.addView(text(accurateEarned+" points · completed activity +10 · opted-in missed activity −5", 13,MUTED)); content.addView(balance); content.addView(gap(10));

        Button edit=button("Customize my plan",FOREST); edit.setOnClickListener(v->customizePlan()); content.addView(edit); content.addView(gap(10));
        Switch acc=new Switch(this); acc.setText("Accountability deductions for missed daily activities"); acc.setTextSize(14); acc.setChecked(prefs.getBoolean("accountability_enabled",false)); acc.setOnCheckedChangeListener((x,on)->prefs.edit().putBoolean("accountability_enabled",on).apply()); content.addView(acc); content.addView(text("Optional and capped at 25 points per day. No negative balance and no penalty for restarting.",12,MUTED)); content.addView(gap(12));
        addStepGoalCard();
        // On API 33+ notifications need a runtime grant. A result of 0 is PERMISSION_GRANTED.
        if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=0){Button p=button("Enable activity notifications",GREEN);p.setOnClickListener(v->requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},77));content.addView(p);content.addView(gap(10));}
        // Asks for permission instead of sending when it is missing, since the test would
        // otherwise not show.
        Button test=button("Send test notification now",GREEN); test.setOnClickListener(v->{if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=0){requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},77);Toast.makeText(this,"Allow notifications, then tap the test button again.",Toast.LENGTH_LONG).show();}else TaskAlarmReceiver.notifyNow(this,0,true);}); content.addView(test); content.addView(gap(10));
        for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++) if(taskEnabled(i)) addScheduledTask(i);
        for(int id:customTaskIds()) addCustomTask(id);
        TextView note=text("Reminder times are stored privately on this phone. Android battery-saving settings can occasionally delay notifications.",12,MUTED); note.setPadding(0,dp(8),0,dp(12)); content.addView(note);
    }

    /**
     * Runs only when the stored day differs from today. It settles yesterday's balance and then
     * clears every task flag. On first run ("task_day" empty) it only records the day and resets,
     * with no award or deduction.
     */
    void rollActivityDay(String today){
        String last=prefs.getString("task_day","");
        if(today.equals(last))return;
        int awarded=prefs.getInt("care_points",0);
        // Completions are credited at rollover at 10 each. Built-in tasks count only while
        // enabled; custom tasks always count.
        if(!last.isEmpty()){
            for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++)
                if(taskEnabled(i)&&prefs.getBoolean("task_"+i,false))awarded+=10;
            for(int id:customTaskIds())
                if(prefs.getBoolean("task_"+id,false))awarded+=10;
        }
        // Deduction is applied after yesterday's awards. Example: balance 20 with 7 missed gives
        // 7×5=35, capped to 25, and floored at 0 → 0.
        if(!last.isEmpty()&&prefs.getBoolean("accountability_enabled",false)){
            // Only these built-in indices can be deducted for. Other built-ins and all custom
            // tasks are never penalised.
            int[]countable=new int[]{0,1,2,3,4,5,7,10,11,12}; int missed=0;
            for(int i:countable)if(taskEnabled(i)&&!prefs.getBoolean("task_"+i,false))missed++;
            awarded=Math.max(0,awarded-Math.min(25,missed*5));
        }
        // Removing "step_baseline" makes the next step-counter reading become the new day's zero
        // point.
        SharedPreferences.Editor e=prefs.edit().putString("task_day",today).putInt("care_points",awarded).remove("step_baseline");
        for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++)e.putBoolean("task_"+i,false);
        for(int id:customTaskIds())e.putBoolean("task_"+id,false);
        e.apply();
    }
    /**
     * Credits 10 points once per finished detox window. Saving the credited end time stops repeat
     * awards on later visits. A zero end time means no window.
     */
    void creditFinishedDetox(){ long until=prefs.getLong("detox_until",0),credited=prefs.getLong("detox_rewarded_until",0); if(until>0&&until<=System.currentTimeMillis()&&until!=credited) prefs.edit().putInt("care_points",prefs.getInt("care_points",0)+10).putLong("detox_rewarded_until",until).apply(); }

    /**
     * Below API 29 activity recognition needs no runtime grant.
     */
    boolean hasStepPermission(){ return Build.VERSION.SDK_INT<29 || checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)==0; }
    /**
     * The card shows one of three controls: a no-sensor message, a permission button, or the goal
     * picker. A stored goal missing from the list shows the 3,000 entry.
     */
    void addStepGoalCard(){ LinearLayout card=card(Color.rgb(238,247,243)); TextView h=text("Daily walking goal",20,INK); h.setTypeface(Typeface.DEFAULT,Typeface.BOLD); card.addView(h); stepProgress=text(prefs.getInt("steps_today",0)+" / "+prefs.getInt("step_goal",3000)+" steps",24,GREEN); stepProgress.setTypeface(Typeface.DEFAULT,Typeface.BOLD); stepProgress.setPadding(0,dp(8),0,dp(4)); card.addView(stepProgress); card.addView(text("Start gently. Change the goal to match your health, mobility and clinician’s advice.",12,MUTED)); View control; if(stepSensor==null)control=text("This phone does not provide a hardware step-counter sensor.",13,Color.rgb(180,77,70)); else if(!hasStepPermission()){Button allow=button("Allow step counting",GREEN);allow.setOnClickListener(v->requestPermissions(new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION},88));control=allow;card.addView(gap(9));} else { Spinner s=new Spinner(this); control=s; String[]labels={"1,000 steps","2,000 steps","3,000 steps","5,000 steps","7,500 steps","10,000 steps"};int[]vals={1000,2000,3000,5000,7500,10000}; s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); int cur=prefs.getInt("step_goal",3000);int sel=2;for(int i=0;i<6;i++)if(vals[i]==cur)sel=i;s.setSelection(sel);s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?>p,View vv,int pos,long id){prefs.edit().putInt("step_goal",vals[pos]).apply();updateStepText();}@Override public void onNothingSelected(AdapterView<?>x){}}); }
        card.addView(control); content.addView(card); content.addView(gap(12)); }
    /**
     * Marks the walking task (index 12) done once the goal is reached. The flag check keeps the
     * toast from repeating on later sensor events.
     */
    void updateStepText(){int s=prefs.getInt("steps_today",0),g=prefs.getInt("step_goal",3000);if(stepProgress!=null)stepProgress.setText(s+" / "+g+" steps");if(s>=g&&!prefs.getBoolean("task_12",false)){prefs.edit().putBoolean("task_12",true).apply();Toast.makeText(this,"Daily walk completed · +10 care points",Toast.LENGTH_LONG).show();}}
    /**
     * TYPE_STEP_COUNTER reports a running total, so today's steps are measured against a stored
     * baseline. The first reading after a reset only sets that baseline. If the total drops below
     * it, today shows 0 rather than a negative count.
     */
    @Override public void onSensorChanged(SensorEvent e){if(e.sensor.getType()!=Sensor.TYPE_STEP_COUNTER)return;int total=(int)e.values[0];int base=prefs.getInt("step_baseline",-1);if(base<0){prefs.edit().putInt("step_baseline",total).putInt("steps_today",0).apply();return;}prefs.edit().putInt("steps_today",Math.max(0,total-base)).apply();updateStepText();}
    /**
     * Only request 88 (step counting) is handled here. The screen is rebuilt so the step card
     * replaces the permission button with the goal picker.
     */
    @Override public void onRequestPermissionsResult(int request,String[]perm,int[]grant){super.onRequestPermissionsResult(request,perm,grant);if(request==88&&hasStepPermission()&&stepSensor!=null){sensorManager.registerListener(this,stepSensor,SensorManager.SENSOR_DELAY_NORMAL);showTasks();}}

    /**
     * Built-in activities are enabled until switched off.
     */
    boolean taskEnabled(int i){return prefs.getBoolean("task_enabled_"+i,true);}
    /**
     * Ids are stored comma-separated. Entries that fail to parse are skipped and the array is
     * trimmed to those parsed. An empty string yields an empty array.
     */
    int[] customTaskIds(){String raw=prefs.getString("custom_task_ids","").trim();if(raw.isEmpty())return new int[0];String[]parts=raw.split(",");int[]ids=new int[parts.length];int n=0;for(String part:parts){try{ids[n++]=Integer.parseInt(part);}catch(Exception ignored){}}return n==ids.length?ids:Arrays.copyOf(ids,n);}
    /**
     * Unticking a built-in activity cancels its alarm. Ticking it reschedules only if its reminder
     * is on (default on).
     */
    void customizePlan(){reset("Made for your routine","Customize plan","Choose the built-in activities that fit you, and add personal routines such as gym, study, prayer, physiotherapy or family time.");LinearLayout base=card(Color.WHITE);TextView b=text("Built-in activities",20,INK);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);base.addView(b);for(int i=0;i<TaskAlarmReceiver.TITLES.length;i++){CheckBox c=new CheckBox(this);c.setText(TaskAlarmReceiver.TITLES[i]);c.setTextSize(15);c.setChecked(taskEnabled(i));final int idx=i;c.setOnCheckedChangeListener((x,on)->{prefs.edit().putBoolean("task_enabled_"+idx,on).apply();if(!on)cancelTask(idx); else if(prefs.getBoolean("task_remind_"+idx,true))scheduleTask(idx,false,0);});base.addView(c);}content.addView(base);content.addView(gap(12));Button add=button("+ Add my own activity",FOREST);add.setOnClickListener(v->editCustomTask(-1));content.addView(add);for(int id:customTaskIds()){content.addView(gap(10));LinearLayout card=card(MINT);TextView t=text(prefs.getString("custom_task_title_"+id,"Personal activity"),18,INK);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);card.addView(t);card.addView(text(prefs.getString("custom_task_note_"+id,"Part of your personal routine."),13,MUTED));LinearLayout r=new LinearLayout(this);Button edit=button("Edit",GREEN);edit.setOnClickListener(v->editCustomTask(id));Button remove=button("Remove",Color.rgb(180,77,70));remove.setOnClickListener(v->removeCustomTask(id));r.addView(edit,new LinearLayout.LayoutParams(0,dp(52),1));r.addView(gapView(8));r.addView(remove,new LinearLayout.LayoutParams(0,dp(52),1));card.addView(gap(9));card.addView(r);content.addView(card);}}
    /**
     * An id of -1 means a new activity. New ids start at 1000 and only increase, so removed ids
     * are not reused. Their "task_<id>" keys also stay apart from built-in indices. A new activity
     * defaults to 18:00 with reminders on, and it is scheduled only after the keys are written.
     */
    void editCustomTask(int id){LinearLayout f=form();EditText title=input("Activity name, e.g. Gym");EditText note=input("Optional note");if(id>=0){title.setText(prefs.getString("custom_task_title_"+id,""));note.setText(prefs.getString("custom_task_note_"+id,""));}f.addView(title);f.addView(gap(8));f.addView(note);new AlertDialog.Builder(this).setTitle(id<0?"Add personal activity":"Edit personal activity").setView(f).setNegativeButton("Cancel",null).setPositiveButton("Save",(d,w)->{String name=title.getText().toString().trim();if(name.isEmpty()){Toast.makeText(this,"Activity name is required.",Toast.LENGTH_LONG).show();return;}int actual=id>=0?id:prefs.getInt("custom_task_next_id",1000);SharedPreferences.Editor e=prefs.edit().putString("custom_task_title_"+actual,name).putString("custom_task_note_"+actual,note.getText().toString().trim()).putBoolean("task_remind_"+actual,true);if(id<0){String old=prefs.getString("custom_task_ids","");e.putString("custom_task_ids",old.isEmpty()?String.valueOf(actual):old+","+actual).putInt("custom_task_next_id",actual+1).putString("task_time_"+actual,"18:00");}e.apply();scheduleTask(actual,false,0);customizePlan();}).show();}
    /**
     * The alarm is cancelled before the id and its keys are dropped from preferences.
     */
    void removeCustomTask(int id){new AlertDialog.Builder(this).setTitle("Remove this activity?").setMessage("Its reminder and local completion state will also be removed.").setNegativeButton("Cancel",null).setPositiveButton("Remove",(d,w)->{cancelTask(id);StringBuilder b=new StringBuilder();for(int x:customTaskIds())if(x!=id)b.append(b.length()==0?"":",").append(x);prefs.edit().putString("custom_task_ids",b.toString()).remove("custom_task_title_"+id).remove("custom_task_note_"+id).remove("task_time_"+id).remove("task_remind_"+id).remove("task_"+id).apply();customizePlan();}).show();}

}
