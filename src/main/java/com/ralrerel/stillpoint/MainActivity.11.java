package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements SensorEventListener {
    static final int FOREST = Color.rgb(21, 61, 52), GREEN = Color.rgb(44, 106, 89), INK = Color.rgb(24, 51, 45), MUTED = Color.rgb(102, 121, 113);
    TextToSpeech calmVoice;
    Dialog activeCoachDialog;

    void startGroundingCoach(Runnable whenFinished) {
        // titles, hindiTitles and instructions are indexed in step with each other. They must all
        // hold exactly five entries to match the fixed "OF 5" text and the last-step index 4.
        String[] titles = {
                "Find 5 things you can see",
                "Notice 4 things you can feel",
                "Listen for 3 things you can hear",
                "Notice 2 things you can smell",
                "Notice 1 thing you can taste"
        };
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
        Dialog dialog = new Dialog(this,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        activeCoachDialog = dialog;
        LinearLayout root=new LinearLayout(this); root.setOrientation(1); root.setGravity(Gravity.CENTER); root.setPadding(dp(25),dp(32),dp(25),dp(28)); root.setBackgroundColor(Color.rgb(235,243,235));
        TextView step=text("STEP 1 OF 5",12,GREEN); step.setLetterSpacing(.15f); step.setGravity(Gravity.CENTER); root.addView(step);
        TextView icon=text("\u25c9",64,FOREST); icon.setGravity(Gravity.CENTER); icon.setPadding(0,dp(28),0,dp(18)); root.addView(icon);
        TextView title=text(titles[0],29,INK); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.setGravity(Gravity.CENTER); root.addView(title);
        TextView detail=text(instructions[0],16,MUTED); detail.setGravity(Gravity.CENTER); detail.setPadding(dp(10),dp(14),dp(10),dp(30)); root.addView(detail);
        // -1 is MATCH_PARENT, so the button spans the full width.
        Button next=button("I'm ready for the next step",GREEN); root.addView(next,new LinearLayout.LayoutParams(-1,dp(58))); root.addView(gap(8));
        Button stop=button("Stop grounding",Color.rgb(110,120,115)); root.addView(stop,new LinearLayout.LayoutParams(-1,dp(54)));
        dialog.setContentView(root);
        // Single-element arrays so the lambdas below can share and update the step and finished state
        final int[] current={0}; final boolean[] finished={false};
        // ToneGenerator volume 24 is on its 0–100 scale. It is released exactly once, by close or
        // by the dismiss listener.
        Vibrator localVibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE); ToneGenerator tone=new ToneGenerator(AudioManager.STREAM_MUSIC,24);
        // The step label is 1-based, so index 0 shows "STEP 1 OF 5". Each render also plays a cue
        // and speaks the prompt.
        Runnable renderStep=()->{ step.setText("STEP "+(current[0]+1)+" OF 5"); title.setText(titles[current[0]]); detail.setText(instructions[current[0]]); next.setText(current[0]==4?"Complete grounding":"I'm ready for the next step"); phaseCue(tone,localVibrator,true); speakCoachCue(titles[current[0]]+" Take your time. Continue only when you feel ready.",hindiTitles[current[0]]); };
        // Safe to call more than once. Setting finished before dismiss stops the dismiss listener
        // from releasing the tone a second time. With no whenFinished, a toast is shown instead.
        Runnable close=()->{ if(finished[0]) return; finished[0]=true; if(calmVoice!=null) calmVoice.stop(); tone.release(); dialog.dismiss(); if(whenFinished!=null) whenFinished.run(); else Toast.makeText(this,"Grounding ended. It is okay if your experience did not change.",Toast.LENGTH_LONG).show(); };
        // Index 4 is the last step, so a click there finishes instead of advancing.
        next.setOnClickListener(v->{ if(current[0]>=4) close.run(); else { current[0]++; renderStep.run(); } }); stop.setOnClickListener(v->close.run());
        // Dismissal from outside the buttons, such as the back key, lands here. It stops speech
        // and releases the tone only if close has not already done so, and it does not run
        // whenFinished. The field is cleared only while it still points at this dialog, so a newer
        // coach dialog is not lost.
        dialog.setOnDismissListener(d->{if(calmVoice!=null)calmVoice.stop();if(!finished[0]){finished[0]=true;tone.release();}if(activeCoachDialog==dialog)activeCoachDialog=null;}); dialog.show(); renderStep.run();
    }
    interface DetoxModeChoice { void selected(String mode); }
    @Override public void onAccuracyChanged(Sensor s,int a){}
}
