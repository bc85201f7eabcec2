package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity implements SensorEventListener {

    static final int FOREST = Color.rgb(21, 61, 52);
    static final int GREEN = Color.rgb(44, 106, 89);
    static final int CREAM = Color.rgb(245, 246, 239);
    static final int MINT = Color.rgb(224, 239, 224);
    static final int INK = Color.rgb(24, 51, 45);
    static final int MUTED = Color.rgb(102, 121, 113);

    SharedPreferences prefs;
    LinearLayout content;
    ScrollView shellScroll;
    /**
     * The value -1 means no task came from a notification. Otherwise it holds the task index to
     * highlight and scroll to on the next render.
     */
    int pendingNotificationTask = -1;

    /**
     * Each custom task is read from prefs keys suffixed with its index, and times default to
     * "18:00".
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
        // Times are written zero-padded with Locale.US so that split(":") and parseInt always read
        // them back. The reminder is rescheduled only if it is switched on, and showTasks()
        // redraws the list so the button shows the new time.
        timeBtn.setOnClickListener(view->{String current=prefs.getString("task_time_"+i,"18:00");String[] pt=current.split(":");new TimePickerDialog(this,(picker,h,m)->{prefs.edit().putString("task_time_"+i,String.format(Locale.US,"%02d:%02d",h,m)).apply();if(prefs.getBoolean("task_remind_"+i,true))scheduleTask(i,false,0);showTasks();},Integer.parseInt(pt[0]),Integer.parseInt(pt[1]),false).show();});
        timeRow.addView(timeBtn,new LinearLayout.LayoutParams(dp(120),dp(48)));
        Switch remSwitch=new Switch(this);remSwitch.setText(" Reminder");remSwitch.setChecked(remind);
        remSwitch.setOnCheckedChangeListener((view,checked)->{prefs.edit().putBoolean("task_remind_"+i,checked).apply();if(checked)scheduleTask(i,false,0);else cancelTask(i);});
        timeRow.addView(remSwitch,new LinearLayout.LayoutParams(0,dp(48),1));row.addView(timeRow);
        // Ticking cancels the alarm and claims an "activity" reward. Unticking restores the alarm
        // only if the reminder is enabled.
        check.setOnCheckedChangeListener((view,checked)->{prefs.edit().putBoolean("task_"+i,checked).apply();if(checked){cancelTask(i);claimReward("activity","task_"+i);}else if(prefs.getBoolean("task_remind_"+i,true)){scheduleTask(i,false,0);}});
        if(remind&&!check.isChecked())scheduleTask(i,false,0);
        content.addView(row);content.addView(gap(10));
        // post() waits until the row has been laid out, so getTop() is a real position. The scroll
        // target is clamped at 0, and the pending index is cleared so the scroll to this task
        // happens only once.
        if(i==pendingNotificationTask){row.setBackground(bg(Color.rgb(255,242,224),24));row.post(()->{shellScroll.smoothScrollTo(0,Math.max(0,row.getTop()-dp(18)));pendingNotificationTask=-1;});}
    }

    void addScheduledTask(int i) {
        // This array is indexed by i, so scheduled tasks must use 0 to 12. Index 12 is also the
        // one whose completion is rewarded as "walk".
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
        timeBtn.setOnClickListener(view->{String current=prefs.getString("task_time_"+i,defaults[i]);String[] pt=current.split(":");new TimePickerDialog(this,(picker,h,m)->{String val=String.format(Locale.US,"%02d:%02d",h,m);prefs.edit().putString("task_time_"+i,val).apply();if(prefs.getBoolean("task_remind_"+i,true))scheduleTask(i,false,0);showTasks();},Integer.parseInt(pt[0]),Integer.parseInt(pt[1]),false).show();});
        controls.addView(timeBtn,new LinearLayout.LayoutParams(dp(110),dp(48)));
        Switch remSwitch=new Switch(this);remSwitch.setText("  10 min early");remSwitch.setTextSize(12);remSwitch.setChecked(remind);
        remSwitch.setOnCheckedChangeListener((view,checked)->{prefs.edit().putBoolean("task_remind_"+i,checked).apply();if(checked)scheduleTask(i,false,0);else cancelTask(i);});
        controls.addView(remSwitch,new LinearLayout.LayoutParams(0,dp(48),1));row.addView(controls);

        LinearLayout snoozeLine=new LinearLayout(this);snoozeLine.setGravity(Gravity.CENTER_VERTICAL);snoozeLine.setPadding(0,dp(7),0,0);
        Spinner postponeChoice=new Spinner(this);String[] labels={"5 min","10 min","15 min","30 min","1 hour"};postponeChoice.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));postponeChoice.setSelection(2);
        snoozeLine.addView(postponeChoice,new LinearLayout.LayoutParams(0,dp(48),1));
        // The minutes array must stay parallel to the labels; the default selection 2 is 15
        // minutes.
        Button postpone=new Button(this);postpone.setAllCaps(false);postpone.setText("Remind me later");postpone.setOnClickListener(view->{int[] minutes={5,10,15,30,60};scheduleTask(i,true,minutes[postponeChoice.getSelectedItemPosition()]);Toast.makeText(this,"Reminder postponed",Toast.LENGTH_SHORT).show();});
        snoozeLine.addView(postpone,new LinearLayout.LayoutParams(dp(160),dp(48)));row.addView(snoozeLine);

        // Ticking a task cancels its alarm and claims the reward keyed "task_"+i. Unticking it
        // reschedules the alarm only while its reminder is on.
        cb.setOnCheckedChangeListener((v,checked)->{prefs.edit().putBoolean("task_"+i,checked).apply();if(checked){cancelTask(i);claimReward(i==12?"walk":"activity","task_"+i);}else if(prefs.getBoolean("task_remind_"+i,true))scheduleTask(i,false,0);});
        // Each render schedules the alarm again for every unfinished task that has its reminder
        // on.
        if(remind&&!cb.isChecked()) scheduleTask(i,false,0);
        content.addView(row); content.addView(gap(10));
        if(i==pendingNotificationTask){row.setBackground(bg(Color.rgb(255,242,224),24));row.post(()->{shellScroll.smoothScrollTo(0,Math.max(0,row.getTop()-dp(18)));pendingNotificationTask=-1;});}
    }

    /**
     * This turns a stored "HH:mm" value into the device locale's 12-hour form, so "18:30" becomes
     * "6:30 PM". If the value can't be parsed, the raw string is returned instead.
     */
    String formatTime(String twentyFour){try{SimpleDateFormat in=new SimpleDateFormat("HH:mm",Locale.US);SimpleDateFormat out=new SimpleDateFormat("h:mm a",Locale.getDefault());return out.format(in.parse(twentyFour));}catch(Exception e){return twentyFour;}}
    /**
     * Regular reminders pass manual=false and 0 minutes. Postponing passes manual=true with the
     * chosen delay.
     */
    void scheduleTask(int task, boolean manual, int minutes){TaskAlarmReceiver.schedule(this,task,manual,minutes);}
    void cancelTask(int task){TaskAlarmReceiver.cancel(this,task);}

    void showFood() {
        reset("Food and mood","Food diary","Choose a familiar Indian food and portion; Stillpoint estimates calories for you. Values vary by recipe and serving size.");
        int total=foodTotal();
        int target=prefs.getInt("food_target",0);
        boolean profileReady=prefs.getBoolean("food_profile_ready",false);
        LinearLayout head=card(profileReady?FOREST:MINT);
        TextView a=text(total+" estimated kcal today",25,profileReady?Color.WHITE:INK);
        a.setTypeface(Typeface.DEFAULT,Typeface.BOLD);head.addView(a);
        // A negative remainder means the total is over the reference. For example, a target of
        // 2000 and a total of 2300 reads "About 300 kcal above".
        if(profileReady){int remaining=target-total;head.addView(text((remaining>=0?"About "+remaining+" kcal within your planning reference":"About "+Math.abs(remaining)+" kcal above your planning reference"),14,profileReady?Color.rgb(205,225,216):MUTED));}
        else head.addView(text("Add your food profile for an estimated maintenance reference. No weight-loss target is created.",14,MUTED));
        Button setup=button(profileReady?"Update food profile":"Set up food profile",profileReady?GREEN:FOREST);
        setup.setOnClickListener(v->foodProfileDialog());head.addView(gap(10));head.addView(setup);
        content.addView(head); content.addView(gap(12));
        // The balance card is shown only when a profile exists and the total is strictly over the
        // target.
        if(profileReady&&total>target)addBalanceCard(total-target);
        Button add=button("+ Choose food and portion",FOREST);
        add.setOnClickListener(v->foodDialog()); content.addView(add);
        content.addView(gap(18));
        String saved=prefs.getString("foods","");
        // Splitting with -1 keeps trailing empty fields. A malformed line still shows, with the
        // whole line as its name and "—" in place of calories.
        if(saved.isEmpty()) empty("No meals recorded yet","Start with breakfast, tea, or anything you ate outside.");
        else for(String item:saved.split("\\n")){String[] p=item.split("\\|",-1);LinearLayout r=card(Color.WHITE);r.addView(text(p[0],12,MUTED));TextView food=text(p.length>1?p[1]:item,18,INK);food.setTypeface(Typeface.DEFAULT,Typeface.BOLD);food.setPadding(0,dp(5),0,dp(5));r.addView(food);r.addView(text((p.length>2?p[2]:"—")+" estimated kcal",14,GREEN));content.addView(r);content.addView(gap(10));}
    }
    /**
     * Non-digits are stripped before parsing, so "390 kcal" still counts. Entries with fewer than
     * three fields, or with nothing numeric left, are skipped instead of throwing.
     */
    int foodTotal(){String saved=prefs.getString("foods","");if(saved.isEmpty())return 0;int sum=0;for(String item:saved.split("\\n")){String[]p=item.split("\\|",-1);if(p.length>2){try{sum+=Integer.parseInt(p[2].replaceAll("[^0-9]",""));}catch(Exception ignored){}}}return sum;}

    void foodProfileDialog(){
        LinearLayout box=form();
        EditText age=input("Age (18 or above)"),cmInput=input("Height in cm"),feet=input("Feet"),inches=input("Inches"),weight=input("Weight in kg");
        age.setInputType(InputType.TYPE_CLASS_NUMBER);cmInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);feet.setInputType(InputType.TYPE_CLASS_NUMBER);inches.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);weight.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        float savedCm=prefs.getFloat("food_height",0);age.setText(prefs.getInt("food_age",0)>0?String.valueOf(prefs.getInt("food_age",0)):"");cmInput.setText(savedCm>0?String.format(Locale.US,"%.1f",savedCm):"");weight.setText(prefs.getFloat("food_weight",0)>0?String.valueOf(prefs.getFloat("food_weight",0)):"");
        // This rebuilds the feet and inches fields from the stored centimetres. For example, 170
        // cm gives 170 / 30.48 = 5.58, so 5 ft, and 170 / 2.54 - 60 = 6.9 in.
        if(savedCm>0){int savedFeet=(int)(savedCm/30.48f);feet.setText(String.valueOf(savedFeet));inches.setText(String.format(Locale.US,"%.1f",(savedCm/2.54f)-(savedFeet*12)));}
        Spinner heightMode=choice(new String[]{"Centimetres (cm)","Feet + inches"});heightMode.setSelection(prefs.getInt("food_height_unit",0));
        Spinner sex=choice(new String[]{"Female calculation","Male calculation"}),activity=choice(new String[]{"Mostly seated","Lightly active","Moderately active","Very active"});sex.setSelection(prefs.getInt("food_sex",0));activity.setSelection(prefs.getInt("food_activity",0));
        LinearLayout feetRow=new LinearLayout(this);feetRow.setOrientation(LinearLayout.HORIZONTAL);feetRow.addView(feet,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));feetRow.addView(gapView(8));feetRow.addView(inches,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // This runs once straight away, so the field visibility matches the saved unit before the
        // listener first fires.
        Runnable modeUpdate=()->{boolean feetMode=heightMode.getSelectedItemPosition()==1;cmInput.setVisibility(feetMode?View.GONE:View.VISIBLE);feetRow.setVisibility(feetMode?View.VISIBLE:View.GONE);};
        heightMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> p,View v,int pos,long id){modeUpdate.run();}public void onNothingSelected(android.widget.AdapterView<?> p){}});modeUpdate.run();
        box.addView(text("Used only for an approximate adult maintenance estimate—not diagnosis or a weight-loss prescription.",13,MUTED));
        box.addView(text("Do not use this estimate during pregnancy, breastfeeding, recovery from illness, an eating disorder, or a clinician-prescribed diet. Ask a qualified professional instead.",12,Color.rgb(170,80,65)));
        box.addView(gap(8));box.addView(age);box.addView(gap(8));box.addView(text("Height unit",13,INK));box.addView(heightMode);box.addView(cmInput);box.addView(feetRow);box.addView(gap(8));box.addView(weight);box.addView(gap(8));box.addView(text("Calculation profile",13,INK));box.addView(sex);box.addView(text("Usual activity",13,INK));box.addView(activity);
        new AlertDialog.Builder(this).setTitle("Your food profile").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Save estimate",(d,w)->{
            // Heights are always saved in centimetres, whichever unit was picked, and the estimate
            // is rounded to the nearest 50 kcal. For example, 60 kg, 165 cm, age 30, female gives
            // 600 + 1031.25 - 150 - 161 = 1320.25; times 1.375 for light activity that is 1815.3,
            // which rounds to 1800. Feet must be 3 to 7 and inches 0 to under 12, so 5 ft 7 in
            // becomes 67 × 2.54 = 170.18 cm. Any parse failure, including a bad age, lands in the
            // catch and shows the height message.
            try{int years=Integer.parseInt(age.getText().toString().trim());float h;if(heightMode.getSelectedItemPosition()==1){int ft=Integer.parseInt(feet.getText().toString().trim());float in=Float.parseFloat(inches.getText().toString().trim());if(ft<3||ft>7||in<0||in>=12)throw new IllegalArgumentException();h=(float)((ft*12+in)*2.54);}else h=Float.parseFloat(cmInput.getText().toString().trim());float kg=Float.parseFloat(weight.getText().toString().trim());if(years<18||years>100||h<120||h>230||kg<30||kg>300){Toast.makeText(this,"Please enter valid adult age, height and weight.",Toast.LENGTH_LONG).show();return;}double bmr=10*kg+6.25*h-5*years+(sex.getSelectedItemPosition()==1?5:-161);double[] factor={1.2,1.375,1.55,1.725};int target=(int)(Math.round((bmr*factor[activity.getSelectedItemPosition()])/50)*50);prefs.edit().putBoolean("food_profile_ready",true).putInt("food_age",years).putFloat("food_height",h).putInt("food_height_unit",heightMode.getSelectedItemPosition()).putFloat("food_weight",kg).putInt("food_sex",sex.getSelectedItemPosition()).putInt("food_activity",activity.getSelectedItemPosition()).putInt("food_target",target).apply();showFood();}catch(Exception ex){Toast.makeText(this,"Enter a valid height in cm or feet and inches.",Toast.LENGTH_LONG).show();}}).show();
    }

    void foodDialog(){
        String[] names={"Samosa · 1 medium","Aloo tikki · 1 piece","Kachori · 1 medium","Pakora · 5 pieces","Poha · 1 bowl","Upma · 1 bowl","Idli · 2 pieces","Plain dosa · 1","Masala dosa · 1","Chapati/roti · 1 medium","Cooked rice · 1 cup","Dal · 1 bowl","Rajma · 1 bowl","Chole · 1 bowl","Vegetable sabzi · 1 bowl","Paneer curry · 1 bowl","Chicken curry · 1 bowl","Biryani · 1 plate","Tea with milk/sugar · 1 cup","Banana · 1 medium","Apple · 1 medium","Boiled egg · 1","Custom food"};
        // This array is parallel to names. The 0 for "Custom food" means a custom entry is
        // rejected unless a positive calorie value is typed in.
        int[] base={260,170,220,300,250,250,140,180,380,110,240,180,260,280,160,350,320,550,90,105,95,75,0};
        LinearLayout box=form();Spinner list=choice(names),portion=choice(new String[]{"½ serving","1 serving","1½ servings","2 servings","3 servings"});portion.setSelection(1);EditText custom=input("Custom food name"),customCal=input("Calories for one serving");custom.setVisibility(View.GONE);customCal.setVisibility(View.GONE);customCal.setInputType(InputType.TYPE_CLASS_NUMBER);
        list.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> p,View v,int pos,long id){boolean isCustom=pos==names.length-1;custom.setVisibility(isCustom?View.VISIBLE:View.GONE);customCal.setVisibility(isCustom?View.VISIBLE:View.GONE);}public void onNothingSelected(android.widget.AdapterView<?> p){}});
        box.addView(text("Food",13,INK));box.addView(list);box.addView(text("Portion",13,INK));box.addView(portion);box.addView(custom);box.addView(customCal);box.addView(text("Estimates can differ with oil, recipe, restaurant and actual portion.",12,MUTED));
        // The kcal value is the base value times the portion multiplier, rounded, so a samosa at
        // 1½ servings is 260 × 1.5 = 390. The serve array must stay parallel to the portion
        // labels. Each entry is stored as "time|name · portion|kcal" and added before the old
        // text, so the diary lists the newest first; "|" and newline are the separators that
        // showFood and foodTotal split on.
        new AlertDialog.Builder(this).setTitle("Add food").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Add to diary",(d,w)->{int pos=list.getSelectedItemPosition();int base1=base[pos];String name=names[pos];if(pos==names.length-1){name=custom.getText().toString().trim();try{base1=Integer.parseInt(customCal.getText().toString().trim());}catch(Exception e){base1=0;}}if(name.isEmpty()||base1<=0){Toast.makeText(this,"Choose a listed food or enter custom calories.",Toast.LENGTH_LONG).show();return;}double[] serve={0.5,1,1.5,2,3};int kcal=(int)Math.round(base1*serve[portion.getSelectedItemPosition()]);String old=prefs.getString("foods",""),line=new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new Date())+"|"+name+" · "+portion.getSelectedItem()+"|"+kcal;prefs.edit().putString("foods",line+(old.isEmpty()?"":"\n"+old)).apply();showFood();}).show();
    }

}
