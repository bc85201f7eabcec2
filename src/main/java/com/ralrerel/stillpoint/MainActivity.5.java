package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds each screen by clearing and refilling the content layout, using the shared colour
 * constants below.
 */
public class MainActivity extends Activity implements SensorEventListener {
    /**
     * Shared palette. FOREST backs the dark hero cards, GREEN marks actions, MINT backs badges,
     * and INK and MUTED are the main and secondary text colours.
     */
    static final int FOREST = Color.rgb(21, 61, 52), GREEN = Color.rgb(44, 106, 89), MINT = Color.rgb(224, 239, 224),
            INK = Color.rgb(24, 51, 45), MUTED = Color.rgb(102, 121, 113);
    SharedPreferences prefs;
    LinearLayout content;

    void renderCommunity(JSONObject data){
        reset("Anonymous peer support", "Stillpoint Circle", "A quieter place to be heard, connect gently, and support one another safely.");
        LinearLayout hero = card(FOREST); LinearLayout live=new LinearLayout(this);live.setGravity(Gravity.CENTER_VERTICAL);live.addView(text("●",13,Color.rgb(112,220,172)));TextView l=text("  CIRCLE IS LIVE",12,Color.rgb(190,222,208));l.setTypeface(Typeface.DEFAULT,Typeface.BOLD);live.addView(l);hero.addView(live);
        TextView h=text("You do not have to explain everything.",22,Color.WHITE);h.setTypeface(Typeface.DEFAULT,Typeface.BOLD);h.setPadding(0,dp(12),0,dp(5));hero.addView(h);hero.addView(text("Share one honest moment, or simply read. Identities stay anonymous and private conversations require consent.",14,Color.rgb(207,226,218)));
        Button share=button("✦  Share a reflection",GREEN);share.setOnClickListener(v->communityDialog());hero.addView(gap(14));hero.addView(share);content.addView(hero);
        // The Conversations section is built only when the server returns at least one chat.
        JSONArray chats=data.optJSONArray("chats");
        if(chats!=null&&chats.length()>0){content.addView(gap(18));TextView st=text("Conversations",20,INK);st.setTypeface(Typeface.DEFAULT,Typeface.BOLD);content.addView(st);content.addView(text("Private only after both people agree",12,MUTED));
            // A chat with no "status" gets "", which matches neither "accepted" nor "pending". It
            // shows as waiting, with no tap action and no buttons.
            for(int i=0;i<chats.length();i++){JSONObject c=chats.optJSONObject(i);long id=c.optLong("id");String status=c.optString("status");LinearLayout chat=card(Color.WHITE);LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);TextView av=communityAvatar(c.optString("peer_alias","Anonymous peer"),Color.rgb(220,240,227));row.addView(av,new LinearLayout.LayoutParams(dp(52),dp(52)));
                // A width of 0 with weight 1 makes the middle column take the remaining row width.
                // -2 is WRAP_CONTENT height.
                LinearLayout mid=new LinearLayout(this);mid.setOrientation(LinearLayout.VERTICAL);TextView n=text(c.optString("peer_alias","Anonymous peer"),16,INK);n.setTypeface(Typeface.DEFAULT,Typeface.BOLD);mid.addView(n);mid.addView(text(status.equals("accepted")?"Private chat · text only":"Waiting for mutual consent",12,MUTED));row.addView(mid,new LinearLayout.LayoutParams(0,-2,1f));
                // Only accepted chats open a conversation. Pending rows have no click listener.
                if(status.equals("accepted")){TextView arrow=text("›",30,GREEN);arrow.setGravity(Gravity.CENTER);row.addView(arrow,new LinearLayout.LayoutParams(dp(44),dp(48)));row.setOnClickListener(v->openCommunityChat(id,c.optString("peer_alias","Anonymous peer")));}
                // Accept/Not now appear only when the request is pending and this user is the one
                // asked to respond.
                chat.addView(row);if(status.equals("pending")&&c.optBoolean("needs_response")){LinearLayout actions=new LinearLayout(this);actions.setPadding(0,dp(10),0,0);Button no=button("Not now",Color.rgb(112,119,116));no.setTextSize(12);no.setOnClickListener(v->respondChat(id,false));Button yes=button("Accept",GREEN);yes.setTextSize(12);yes.setOnClickListener(v->respondChat(id,true));actions.addView(no,new LinearLayout.LayoutParams(0,dp(48),1f));actions.addView(gap(8));actions.addView(yes,new LinearLayout.LayoutParams(0,dp(48),1f));chat.addView(actions);}content.addView(chat);content.addView(gap(8));}}
        content.addView(gap(18));LinearLayout heading=new LinearLayout(this);heading.setGravity(Gravity.CENTER_VERTICAL);TextView posts=text("Circle reflections",20,INK);posts.setTypeface(Typeface.DEFAULT,Typeface.BOLD);heading.addView(posts,new LinearLayout.LayoutParams(0,-2,1f));TextView tag=text("TEXT ONLY",10,GREEN);tag.setTypeface(Typeface.DEFAULT,Typeface.BOLD);tag.setGravity(Gravity.CENTER);tag.setBackground(bg(MINT,99));heading.addView(tag,new LinearLayout.LayoutParams(dp(82),dp(34)));content.addView(heading);
        // With no posts, this returns after the empty state. The hero and any conversations above
        // are still shown.
        content.addView(text("Recent moments shared by anonymous members",12,MUTED));JSONArray arr=data.optJSONArray("posts");if(arr==null||arr.length()==0){empty("The circle is quiet", "Be the first to share a safe reflection.");return;}
        for(int i=0;i<arr.length();i++){JSONObject p=arr.optJSONObject(i);long id=p.optLong("id");String alias=p.optString("alias","Anonymous"),emotion=p.optString("emotion","Present");LinearLayout post=card(Color.WHITE);LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.addView(communityAvatar(alias,emotionColor(emotion)),new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout mid=new LinearLayout(this);mid.setOrientation(LinearLayout.VERTICAL);TextView name=text(alias,15,INK);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);mid.addView(name);mid.addView(text(emotionIcon(emotion)+"  "+emotion,12,emotionColor(emotion)));top.addView(mid,new LinearLayout.LayoutParams(0,-2,1f));if(!p.optBoolean("mine")){Button more=new Button(this);more.setText("⋮");more.setTextSize(23);more.setTextColor(MUTED);more.setBackgroundColor(Color.TRANSPARENT);more.setOnClickListener(v->communitySafetyMenu(id));top.addView(more,new LinearLayout.LayoutParams(dp(48),dp(48)));}else{TextView you=text("YOU",10,GREEN);you.setTypeface(Typeface.DEFAULT,Typeface.BOLD);you.setGravity(Gravity.CENTER);you.setBackground(bg(MINT,99));top.addView(you,new LinearLayout.LayoutParams(dp(52),dp(32)));}post.addView(top);
                // Only a timestamp of at least 16 characters shows its first ten characters as the
                // date. Anything shorter, including a missing value (optString gives ""), shows
                // "Shared recently".
                TextView body=text(p.optString("body"),16,INK);body.setLineSpacing(0,1.18f);body.setPadding(0,dp(14),0,dp(12));post.addView(body);LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.CENTER_VERTICAL);String created=p.optString("created_at");actions.addView(text(created.length()>=16?created.substring(0,10):"Shared recently",11,MUTED),new LinearLayout.LayoutParams(0,-2,1f));
                // The screen is not refreshed after a connect request. A new pending chat appears
                // only on the next render.
                if(!p.optBoolean("mine")){Button connect=button("Connect privately",GREEN);connect.setTextSize(11);connect.setMinHeight(dp(42));connect.setOnClickListener(v->ServerApi.post(this,"/community/requests",json("post_id",id),(r,e)->Toast.makeText(this,e==null?"Request sent. Chat opens only if accepted.":e,Toast.LENGTH_LONG).show()));actions.addView(connect,new LinearLayout.LayoutParams(dp(154),dp(44)));}
                post.addView(actions);content.addView(post);content.addView(gap(10));}
    }

    /**
     * The avatar shows the alias's first character, upper-cased in the device locale. An empty
     * alias shows "✦" so that substring(0,1) is never called on "".
     */
    TextView communityAvatar(String alias,int color){TextView av=text(alias.isEmpty()?"✦":alias.substring(0,1).toUpperCase(Locale.getDefault()),18,INK);av.setTypeface(Typeface.DEFAULT,Typeface.BOLD);av.setGravity(Gravity.CENTER);av.setBackground(bg(color,99));return av;}
    /**
     * Matches the five emotions offered in communityDialog. Any other value, including the
     * "Present" default, falls back to "○".
     */
    String emotionIcon(String e){return "Hopeful".equals(e)?"☀":"Anxious".equals(e)?"≈":"Low".equals(e)?"☾":"Proud".equals(e)?"✦":"Learning".equals(e)?"↗":"○";}
    /**
     * Unknown emotions use the app's GREEN, like the "○" icon fallback.
     */
    int emotionColor(String e){return "Hopeful".equals(e)?Color.rgb(181,117,30):"Anxious".equals(e)?Color.rgb(120,84,153):"Low".equals(e)?Color.rgb(74,108,139):"Proud".equals(e)?Color.rgb(29,128,102):GREEN;}
    /**
     * Item 0 is Report and any other item is Block. The chosen reason's display text is sent as
     * the "reason" value. Only a successful block reloads the community screen, since it removes
     * that member's posts. A report leaves the list as is.
     */
    void communitySafetyMenu(long postId){new AlertDialog.Builder(this).setTitle("Community safety").setItems(new String[]{"Report this reflection","Block this member"},(d,which)->{if(which==0){String[] reasons={"Unsafe or harmful","Contact details or spam","Harassment","Medical misinformation"};new AlertDialog.Builder(this).setTitle("Why are you reporting this?").setItems(reasons,(dialog,choice)->ServerApi.post(this,"/community/posts/"+postId+"/report",json("reason",reasons[choice]),(r,e)->Toast.makeText(this,e==null?"Thank you. Our safety team will review it.":e,Toast.LENGTH_LONG).show())).show();}else{new AlertDialog.Builder(this).setTitle("Block this member?").setMessage("Their posts disappear and private-chat connections are stopped.").setNegativeButton("Cancel",null).setPositiveButton("Block",(dialog,choice)->ServerApi.post(this,"/community/posts/"+postId+"/block",new JSONObject(),(r,e)->{Toast.makeText(this,e==null?"Member blocked.":e,Toast.LENGTH_LONG).show();if(e==null)showCommunity();})).show();}}).show();}
    /**
     * If put throws, an empty object is returned. The request then goes out without the key
     * instead of failing here.
     */
    JSONObject json(String key,Object value){try{return new JSONObject().put(key,value);}catch(Exception e){return new JSONObject();}}
    /**
     * The Share handler is attached in onShow rather than through setPositiveButton, because a
     * builder-set button always dismisses the dialog. This way the dialog stays open on short
     * input or a server error. The text is trimmed first, so whitespace alone counts as empty.
     */
    void communityDialog(){LinearLayout g=form();Spinner e=choice(new String[]{"Hopeful","Anxious","Low","Proud","Learning"});EditText body=input("What did you feel, try, or learn?");body.setMinLines(4);g.addView(e);g.addView(gap(10));g.addView(body);AlertDialog d=new AlertDialog.Builder(this).setTitle("Share anonymously").setView(g).setNegativeButton("Cancel",null).setPositiveButton("Share",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String text=body.getText().toString().trim();if(text.length()<3){body.setError("Write a few words first.");return;}try{ServerApi.post(this,"/community/posts",new JSONObject().put("emotion",e.getSelectedItem()).put("body",text),(r,err)->{if(err!=null){body.setError(err);return;}d.dismiss();showCommunity();});}catch(Exception ex){body.setError(ex.getMessage());}}));d.show();}
    /**
     * On success the screen reloads so the chat's new status is shown. On failure the error text
     * is shown as the toast.
     */
    void respondChat(long id,boolean accept){ServerApi.post(this,"/community/requests/"+id+"/respond",json("accept",accept),(r,e)->{Toast.makeText(this,e==null?"Chat accepted.":e,Toast.LENGTH_LONG).show();if(e==null)showCommunity();});}
    /**
     * The same path is passed for the first two arguments. The third is the chat's typing
     * endpoint.
     */
    void openCommunityChat(long id,String name){openMessageScreenV2("Chat with "+name,"/community/chats/"+id,"/community/chats/"+id,"/community/chats/"+id+"/typing");}
    /**
     * "".split() returns one empty element, so each count checks isEmpty first to report 0 rather
     * than 1. Points are ten per ticked task plus plant_points. For example, 3 tasks and 25 plant
     * points give 55.
     */
    void showInsights(){reset("Patterns, not predictions","Your insights","A private overview of what you have recorded on this device.");int tasks=0;for(int i=0;i<8;i++)if(prefs.getBoolean("task_"+i,false))tasks++;int journal=prefs.getString("journal","").isEmpty()?0:prefs.getString("journal","").split("§").length;int food=prefs.getString("foods","").isEmpty()?0:prefs.getString("foods","").split("\\n").length;int points=tasks*10+prefs.getInt("plant_points",0);addMenuGrid(content,statCard(tasks+"/8","Activities","Small actions completed"),statCard(String.valueOf(journal),"Journal","Reflections saved"));addMenuGrid(content,statCard(String.valueOf(food),"Food entries","Recorded today"),statCard(String.valueOf(points),"Kindness points","Care, not competition"));LinearLayout card=card(FOREST);TextView h=text("A gentle observation",19,Color.WHITE);h.setTypeface(Typeface.DEFAULT,Typeface.BOLD);card.addView(h);TextView p=text(tasks>0?"You have already taken supportive actions. Repeating what helped can make it easier to remember next time.":"Start with one small activity. Progress appears here without judgment.",14,Color.rgb(207,224,217));p.setPadding(0,dp(8),0,0);card.addView(p);content.addView(card);}
    LinearLayout statCard(String number,String title,String body){LinearLayout c=card(Color.WHITE);TextView n=text(number,27,GREEN);n.setTypeface(Typeface.DEFAULT,Typeface.BOLD);c.addView(n);TextView t=text(title,16,INK);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setPadding(0,dp(7),0,dp(4));c.addView(t);c.addView(text(body,12,MUTED));return c;}
    /**
     * The safety card comes before any practice. Each menu card opens showYogaPractice with its
     * full instructions, and addMenuGrid places the cards two per row.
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
     * All practice cards go through here, so changing how practices are shown needs only this one
     * call.
     */
    void showYogaPractice(String title,String text){animatedYogaPractice(title,text);}

}
