package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements SensorEventListener {

    static final int FOREST = Color.rgb(21,61,52), GREEN = Color.rgb(44,106,89), MINT = Color.rgb(224,239,224), INK = Color.rgb(24,51,45), MUTED = Color.rgb(102,121,113);

    LinearLayout content;
    SharedPreferences prefs;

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
            LinearLayout c = card(FOREST); TextView alias = text(prefs.getString("sync_alias", "Private member"), 22, Color.WHITE); alias.setTypeface(Typeface.DEFAULT, Typeface.BOLD); c.addView(alias);
            c.addView(text(prefs.getString("sync_email", "Verified account") + " · two-step verified", 13, Color.rgb(202,222,214))); content.addView(c);
            content.addView(gap(12)); LinearLayout settings = card(Color.WHITE); TextView heading = text("Choose what may leave this phone", 19, INK); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); settings.addView(heading);
            settings.addView(text("All switches are off initially. Community messages are separate from private record sync.", 13, MUTED));
            // Each category is stored under "sync_" plus its key, and defaults to false so every
            // switch starts off.
            for (String[] opt : new String[][]{{"journal","Journal & CBT"},{"activities","Activities & reminders"},{"food","Food diary"},{"plants","Plant-care records"},{"preferences","App preferences"}}) {
                Switch sw = new Switch(this); sw.setText(opt[1]); sw.setChecked(prefs.getBoolean("sync_" + opt[0], false));
                sw.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean("sync_" + opt[0], checked).apply()); settings.addView(sw);
            }
            // The button is disabled while a sync runs, which blocks repeat taps. A null error
            // means success.
            Button sync = button("Sync selected data now", FOREST); sync.setOnClickListener(v -> { sync.setEnabled(false); sync.setText("Syncing securely…"); SyncManager.syncEnabled(this, error -> { sync.setEnabled(true); sync.setText("Sync selected data now"); Toast.makeText(this, error == null ? "Selected data synced securely." : error, Toast.LENGTH_LONG).show(); }); });
            // A stored value of 0 means no sync has ever succeeded, so the line is hidden.
            settings.addView(gap(10)); settings.addView(sync); long last=prefs.getLong("sync_last_success",0); if(last>0) settings.addView(text("Last successful sync: "+new SimpleDateFormat("d MMM, h:mm a", Locale.getDefault()).format(new Date(last)),12,MUTED)); content.addView(settings);
            content.addView(gap(12)); Button delete = button("Delete my cloud copy", Color.rgb(180,77,70)); delete.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Delete synced private records?").setMessage("This deletes cloud copies of Journal, Activities, Food, Plants and Preferences. Local phone data remains.").setNegativeButton("Cancel", null).setPositiveButton("Delete", (d,w)->ServerApi.delete(this,"/account/cloud-data",(o,err)->Toast.makeText(this, err==null?"Cloud copies deleted. Local data remains.":err,Toast.LENGTH_LONG).show())).show()); content.addView(delete);
            // Redrawing after logout shows the sign-in form once the account is no longer signed
            // in.
            content.addView(gap(8)); Button logout = button("Log out on this phone", GREEN); logout.setOnClickListener(v -> { ServerApi.logout(this); showOnlineSync(); }); content.addView(logout);
        }
    }

    void beginServerLogin(String email, String password, boolean register) {
        // Only a blank email and a password shorter than 10 characters are checked here, before
        // any network call.
        if (email.trim().isEmpty() || password.length() < 10) { Toast.makeText(this, "Enter a valid email and a password of at least 10 characters.", Toast.LENGTH_LONG).show(); return; }
        Toast.makeText(this, "Contacting secure server…", Toast.LENGTH_SHORT).show();
        // The verification_id from the server and the register flag are both passed on to the code
        // dialog.
        ServerApi.Callback callback = (o,err)->{ if(err!=null) Toast.makeText(this,err,Toast.LENGTH_LONG).show(); else showOtpDialog(o.optString("verification_id"),register); };
        if(register) ServerApi.register(this,email,password,callback); else ServerApi.login(this,email,password,callback);
    }

    /**
     * The Verify listener is attached in onShow and replaces the default one, so a wrong code
     * leaves the dialog open and shows the error on the field.
     */
    void showOtpDialog(String id, boolean register){EditText code=input("6-digit email code");code.setInputType(InputType.TYPE_CLASS_NUMBER);AlertDialog d=new AlertDialog.Builder(this).setTitle("Two-step verification").setMessage("Enter the code sent to your email. It expires in 10 minutes.").setView(code).setNegativeButton("Cancel",null).setPositiveButton("Verify",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->ServerApi.verify(this,register,id,code.getText().toString(),(o,e)->{if(e!=null){code.setError(e);return;}d.dismiss();Toast.makeText(this,"Account verified. Online sync is still off until you choose categories.",Toast.LENGTH_LONG).show();showOnlineSync();})));d.show();}
    /**
     * When there are no groups, the method returns after drawing the header, so "New" is still
     * offered.
     */
    void renderGroups(JSONObject payload){content.addView(gap(18));LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);LinearLayout titleWrap=new LinearLayout(this);titleWrap.setOrientation(LinearLayout.VERTICAL);TextView title=text("Support rooms",20,INK);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);titleWrap.addView(title);titleWrap.addView(text("Topic-based anonymous group chats",12,MUTED));head.addView(titleWrap,new LinearLayout.LayoutParams(0,-2,1));Button add=button("＋ New",GREEN);add.setTextSize(12);add.setMinHeight(dp(44));add.setOnClickListener(v->createGroupDialog());head.addView(add,new LinearLayout.LayoutParams(dp(96),dp(44)));content.addView(head);JSONArray groups=payload.optJSONArray("groups");if(groups==null||groups.length()==0){empty("No rooms yet","Create a calm, supportive topic room.");return;}
 // Card colours alternate with the parity of the index, and icons cycle every three rows. Joining
 // reloads the community screen so the button changes to "Open conversation".
 for(int i=0;i<groups.length();i++){JSONObject g=groups.optJSONObject(i);long groupId=g.optLong("id");boolean joined=g.optBoolean("joined");String name=g.optString("name","Support room");View outer=card(i%2==0?MINT:Color.rgb(238,231,250));LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);TextView icon=text(i%3==0?"☾":i%3==1?"🌿":"✦",22,GREEN);icon.setGravity(Gravity.CENTER);icon.setBackground(bg(Color.WHITE,99));row.addView(icon,new LinearLayout.LayoutParams(dp(50),dp(50)));LinearLayout meta=new LinearLayout(this);meta.setOrientation(LinearLayout.VERTICAL);TextView n=text(name,17,INK);n.setTypeface(Typeface.DEFAULT,Typeface.BOLD);meta.addView(n);meta.addView(text(g.optInt("member_count")+" members · "+(joined?"Joined":"Open to join"),12,GREEN));row.addView(meta,new LinearLayout.LayoutParams(0,-2,1));((LinearLayout)outer).addView(row);TextView desc=text(g.optString("description"),13,MUTED);desc.setPadding(0,dp(12),0,dp(10));((LinearLayout)outer).addView(desc);Button b=button(joined?"Open conversation  ›":"Join this room",joined?FOREST:GREEN);b.setTextSize(13);b.setMinHeight(dp(48));b.setOnClickListener(v->{if(joined)openGroupChat(groupId,name);else ServerApi.post(this,"/community/groups/"+groupId+"/join",new JSONObject(),(o,e)->{Toast.makeText(this,e==null?"Group joined.":e,Toast.LENGTH_LONG).show();if(e==null)showCommunity();});});((LinearLayout)outer).addView(b);content.addView(outer);content.addView(gap(9));}
}
    /**
     * Uses the same onShow pattern, so a server rejection keeps the dialog open. JSON build errors
     * and server errors both appear on the name field.
     */
    void createGroupDialog(){LinearLayout box=form();EditText name=input("Group name, e.g. Better Sleep Circle"),desc=input("What supportive topic is this group for?");desc.setMinLines(3);box.addView(name);box.addView(gap(8));box.addView(desc);AlertDialog d=new AlertDialog.Builder(this).setTitle("Create an anonymous group").setMessage("Maximum three groups per member. Contact details and links are blocked.").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Create",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{ServerApi.post(this,"/community/groups",new JSONObject().put("name",name.getText()).put("description",desc.getText()),(o,e)->{if(e!=null){name.setError(e);return;}d.dismiss();showCommunity();});}catch(Exception e){name.setError(e.getMessage());}}));d.show();}
    void openGroupChat(long id,String title){openMessageScreenV2(title,"/community/groups/"+id+"/messages","/community/groups/"+id+"/messages","/community/groups/"+id+"/typing");}
    
    void prepareChatWindow(Dialog d,LinearLayout root){
        if(d.getWindow()!=null){
            // Resize mode makes the window shrink when the keyboard opens, which keeps the message
            // bar visible above it.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            d.getWindow().setNavigationBarColor(Color.WHITE);
        }
        root.setOnApplyWindowInsetsListener((v,insets)->{
            // Typed insets need API 30. On older versions the keyboard inset is taken as 0 and the
            // system-window bottom inset is used.
            int navBottom=Build.VERSION.SDK_INT>=30 ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom : insets.getSystemWindowInsetBottom();
            int keyboardBottom=Build.VERSION.SDK_INT>=30 ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            // The keyboard covers the navigation bar, so the larger inset is used rather than the
            // sum, which would leave a double gap.
            int bottom=Math.max(navBottom,keyboardBottom);
            // Pad the bottom by the larger of the navigation-bar and keyboard insets.
            v.setPadding(dp(7),dp(7),dp(7),dp(9)+bottom);
            v.requestLayout();
            return insets;
        });
        // Asks for insets now, so the padding is set before any inset change occurs.
        root.requestApplyInsets();
    }

    
    /**
     * The messages are fetched before any dialog is built. On error only a toast is shown and no
     * screen opens.
     */
    void openMessageScreen(String title,String path,String post,Runnable ignored){ServerApi.get(this, path,(r,e)->{if(e!=null){Toast.makeText(this,e,Toast.LENGTH_LONG).show();return;}
    Dialog d=new Dialog(this,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setBackgroundColor(Color.rgb(239,244,235));
    LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(10),dp(12),dp(14),dp(12));header.setBackgroundColor(FOREST);
    Button back=new Button(this);back.setText("‹");back.setTextSize(28);back.setTextColor(Color.WHITE);back.setBackgroundColor(Color.TRANSPARENT);header.addView(back,new LinearLayout.LayoutParams(dp(58),dp(58)));
    LinearLayout headTitle=new LinearLayout(this);headTitle.setOrientation(LinearLayout.VERTICAL);TextView tt=text(title,19,Color.WHITE);tt.setTypeface(Typeface.DEFAULT,Typeface.BOLD);headTitle.addView(tt);headTitle.addView(text("Live · anonymous · text only",12,Color.rgb(190,214,204)));header.addView(headTitle,new LinearLayout.LayoutParams(0,-2,1));page.addView(header);
    ScrollView scroll=new ScrollView(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(dp(12),dp(14),dp(12),dp(14));scroll.addView(list);page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(dp(8),dp(7),dp(8),dp(10));bar.setBackgroundColor(Color.WHITE);EditText input=input("Message");input.setSingleLine(false);input.setMaxLines(4);bar.addView(input,new LinearLayout.LayoutParams(0,dp(58),1));Button send=button("➤",GREEN);send.setTextSize(20);bar.addView(send,new LinearLayout.LayoutParams(dp(64),dp(58)));page.addView(bar);
    d.setContentView(page);
    // The poll runnable sits in a one-element array so the refresh lambda can schedule itself
    // again. lastCount starts at -1 so the first comparison always counts as a change.
    Handler handler=new Handler(Looper.getMainLooper());int[] lastCount={-1};Runnable[] poll=new Runnable[1];
    // Each poll re-renders only when the message count changes, so edits that keep the count the
    // same are not shown. The next poll is always scheduled 2.5 s later, even after an error, but
    // a reply arriving after the dialog has closed returns early and ends the loop.
    Runnable refresh=()->ServerApi.get(this,path,(next,error)->{if(!d.isShowing())return;if(error==null){JSONArray ms=next.optJSONArray("messages");int count=ms==null?0:ms.length();if(count!=lastCount[0]){lastCount[0]=count;renderMessageList(list,ms);scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));}}handler.postDelayed(poll[0],2500);});
    poll[0]=refresh;
    back.setOnClickListener(v->d.dismiss());
    // After a successful post, lastCount is reset to -1 so the next poll redraws even if the count
    // matches. The pending poll is removed before posting a fresh one, so only one polling loop
    // stays alive.
    send.setOnClickListener(v->{String body=input.getText().toString().trim();if(body.isEmpty())return;send.setEnabled(false);ServerApi.post(this,post,json("body",body),(n,err)->{send.setEnabled(true);if(err!=null){input.setError(err);return;}input.setText("");lastCount[0]=-1;handler.removeCallbacks(poll[0]);handler.post(poll[0]);});});
    // This handler belongs to this screen alone, so clearing all of its callbacks stops only this
    // chat's polling.
    d.setOnDismissListener(x->handler.removeCallbacksAndMessages(null));
    // The first render uses the response that opened the screen, and polling begins 2.5 s after
    // the dialog appears.
    d.setOnShowListener(x->{renderMessageList(list,r.optJSONArray("messages"));lastCount[0]=r.optJSONArray("messages")==null?0:r.optJSONArray("messages").length();scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));handler.postDelayed(poll[0],2500);});
    d.show();});}

    void renderMessageList(LinearLayout target,JSONArray ms){
        // Every render clears the list and rebuilds all bubbles.
        target.removeAllViews();
        if(ms==null||ms.length()==0){
            TextView empty=text("No messages yet. Start gently.",14,MUTED);
            empty.setGravity(Gravity.CENTER);
            target.addView(empty);
        } else {
            for(int i=0;i<ms.length();i++) addMessageBubble(target,ms.optJSONObject(i));
        }
    }

    void addMessageBubble(LinearLayout target,JSONObject message){
        // When "mine" is missing it counts as false, so the bubble is drawn as someone else's
        // message with a sender alias.
        boolean mine=message.optBoolean("mine");
        LinearLayout wrap=new LinearLayout(this);
        wrap.setGravity(mine?Gravity.END:Gravity.START);
        LinearLayout bubble=new LinearLayout(this);bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(13),dp(9),dp(13),dp(9));
        bubble.setBackground(bg(mine?Color.rgb(207,235,214):Color.WHITE,16));
        if(!mine)bubble.addView(text(message.optString("sender_alias","Anonymous"),11,GREEN));
        bubble.addView(text(message.optString("body"),15,INK));
        String created=message.optString("created_at");
        // Takes characters 11 to 15 of a timestamp shaped like "YYYY-MM-DDTHH:MM…", giving
        // "HH:MM". Values shorter than 16 characters show no time.
        TextView time=text(created.length()>=16?created.substring(11,16):"",10,MUTED);
        time.setGravity(Gravity.END);bubble.addView(time);
        // A bubble is 78% of the screen width, so a 1080 px wide display gives a bubble of about
        // 842 px.
        wrap.addView(bubble,new LinearLayout.LayoutParams((int)(getResources().getDisplayMetrics().widthPixels*0.78f),-2));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(3),0,dp(3));
        target.addView(wrap,lp);
    }

}
