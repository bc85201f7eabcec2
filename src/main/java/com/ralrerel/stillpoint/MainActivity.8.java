package com.ralrerel.stillpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends Activity implements SensorEventListener {

    // ===== Design tokens =====
    static final int FOREST = Color.rgb(21, 61, 52);
    static final int GREEN = Color.rgb(44, 106, 89);
    static final int MINT = Color.rgb(224, 239, 224);
    static final int INK = Color.rgb(24, 51, 45);
    static final int MUTED = Color.rgb(102, 121, 113);

    // ===== State =====
    SharedPreferences prefs;
    LinearLayout content;
    PlayBillingManager playBilling;

    void showDetoxHub() {
        reset("Choose your protected time", "Mobile detox",
                "Start immediately for a chosen duration, schedule exact times, or protect the whole night.");
        long now = System.currentTimeMillis();
        long start = prefs.getLong("detox_start", 0);
        long end = prefs.getLong("detox_until", 0);
        // A stored active flag counts only while its end is still in the future, so a session past
        // its end shows as inactive.
        boolean active = prefs.getBoolean("detox_active", false) && end > now;
        // A schedule counts only before its start. Once the start passes, it is handled through
        // the active flag instead.
        boolean scheduled = prefs.getBoolean("detox_scheduled", false) && start > now;
        // The Plus lock is shown only when nothing is running or pending. A running or scheduled
        // session stays visible, with its emergency unlock, even if Plus has lapsed.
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
        // An active session shows only its end. A scheduled one shows both start and end.
        if (active || scheduled) status.addView(text((active ? "Ends " : "Starts ") + format.format(new Date(active ? end : start)) + (scheduled ? "\nEnds " + format.format(new Date(end)) : ""), 14, active ? Color.rgb(202,222,214) : MUTED));
        if (active) { Button unlock = button("Emergency unlock", Color.rgb(180,77,70)); unlock.setOnClickListener(view -> unlockDetox()); status.addView(gap(10)); status.addView(unlock); }
        content.addView(status); content.addView(gap(12));

        if (!active) {
            LinearLayout immediate = card(Color.rgb(232, 244, 236));
            TextView immediateTitle = text("Start focus now", 20, INK); immediateTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); immediate.addView(immediateTitle);
            immediate.addView(text("Choose how long you want the phone protected from this moment.", 13, MUTED));
            Spinner duration = choice(new String[]{"15 minutes", "30 minutes", "1 hour", "2 hours", "4 hours"}); duration.setSelection(1);
            immediate.addView(gap(8)); immediate.addView(duration);
            // The durations array must stay index-aligned with the spinner labels above. Position
            // 1 (the default) is 30 minutes.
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
            // Both picks are clamped to the last slot (47). For example, at 14:20 the slot is 28,
            // so the picks are 14:30 and 15:30. At 23:40 both become 47, which saveCustomDetox
            // treats as a 24-hour window.
            from.setSelection(Math.min(47, currentSlot + 1)); to.setSelection(Math.min(47, currentSlot + 3));
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout fromWrap = new LinearLayout(this); fromWrap.setOrientation(LinearLayout.VERTICAL); fromWrap.addView(text("STARTS", 11, GREEN)); fromWrap.addView(from);
            LinearLayout toWrap = new LinearLayout(this); toWrap.setOrientation(LinearLayout.VERTICAL); toWrap.addView(text("ENDS", 11, GREEN)); toWrap.addView(to);
            row.addView(fromWrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(gap(10)); row.addView(toWrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            custom.addView(gap(10)); custom.addView(row);
            Button schedule = button("Schedule Soft or Hard Detox", GREEN); schedule.setOnClickListener(view -> scheduleCustomDetox(from.getSelectedItemPosition(), to.getSelectedItemPosition()));
            custom.addView(gap(10)); custom.addView(schedule); content.addView(custom); content.addView(gap(12));
        }
        // The night option is offered in every state, including while a session is active.
        Button night = button("Night detox until morning", FOREST); night.setOnClickListener(view -> showDetox()); content.addView(night);
        content.addView(gap(12));
        LinearLayout trusted = card(DetoxTotp.isConfigured(this) ? MINT : Color.rgb(255,242,224));
        trusted.addView(text(DetoxTotp.isConfigured(this) ? "Trusted-person Authenticator ready" : "Emergency unlock setup required", 18, INK));
        trusted.addView(text("Pair Google Authenticator on a trusted person's phone before starting Detox.", 13, MUTED));
        Button setup = button(DetoxTotp.isConfigured(this) ? "Change Authenticator pairing" : "Pair trusted Authenticator", GREEN); setup.setOnClickListener(view -> setTrustedDetoxPin()); trusted.addView(gap(8)); trusted.addView(setup); content.addView(trusted);
    }

    void prepareImmediateDetox(int minutes, String mode) {
        // Every detox path requires Authenticator pairing first, because emergency unlock depends
        // on it.
        if (!DetoxTotp.isConfigured(this)) { Toast.makeText(this, "Pair the trusted person's Google Authenticator first.", Toast.LENGTH_LONG).show(); return; }
        // The chosen mode is stored before the accessibility check, so it survives the trip to
        // system settings.
        prefs.edit().putString("detox_protection_mode", mode).apply();
        if ("strong".equals(mode) && !DetoxAccessibilityService.isEnabled(this)) {
            // Hard mode without the accessibility service records the pending request and a
            // 5-minute (300,000 ms) setup window, so the detox can resume after the user returns
            // from settings.
            requestDetoxAccessibilityConsent(() -> { prefs.edit().putLong("detox_strong_setup_until", System.currentTimeMillis() + 300_000).putString("detox_pending_action", "duration").putInt("detox_pending_minutes", minutes).apply(); openDetoxAccessibilitySettings(); });
            return;
        }
        startImmediateDetox(minutes, mode);
    }

    void startImmediateDetox(int minutes, String mode) {
        // The 60_000L literal keeps the multiplication in long arithmetic. For example, 240
        // minutes gives 14,400,000 ms.
        long end = System.currentTimeMillis() + minutes * 60_000L;
        // Starting now clears any schedule and pending action, so only this session's end is kept.
        prefs.edit().putString("detox_mode", "Focus now").putString("detox_protection_mode", mode).putBoolean("detox_active", true).putBoolean("detox_scheduled", false).putBoolean("detox_essential_session", false).putLong("detox_until", end).remove("detox_pending_action").apply();
        DetoxLauncher.scheduleRestore(this, end);
        // Only "focus" mode opens the block screen. Other modes just redraw the hub with the
        // active status.
        if ("focus".equals(mode)) startActivity(new Intent(this, DetoxBlockActivity.class)); else showDetoxHub();
    }

    String[] detoxTimeSlots() {
        String[] stamps = new String[48];
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.getDefault());
        Calendar cal = Calendar.getInstance(); cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        // There are 48 half-hour labels from midnight. The spinner position is the slot index that
        // saveCustomDetox decodes, so the order must not change.
        for (int i = 0; i < stamps.length; i++) { stamps[i] = format.format(cal.getTime()); cal.add(Calendar.MINUTE, 30); }
        return stamps;
    }

    /**
     * The mode is chosen before any setup checks run, and the slot indices are captured now.
     */
    void scheduleCustomDetox(int fromIndex, int toIndex) { chooseDetoxMode(mode -> prepareCustomDetox(fromIndex, toIndex, mode)); }

    void prepareCustomDetox(int fromIndex, int toIndex, String mode) {
        if (!DetoxTotp.isConfigured(this)) { Toast.makeText(this, "Pair the trusted person's Google Authenticator first.", Toast.LENGTH_LONG).show(); return; }
        prefs.edit().putString("detox_protection_mode", mode).apply();
        if ("strong".equals(mode) && !DetoxAccessibilityService.isEnabled(this)) {
            // The slot indices are stored so the custom window can be rebuilt after accessibility
            // setup.
            requestDetoxAccessibilityConsent(() -> { prefs.edit().putLong("detox_strong_setup_until", System.currentTimeMillis() + 300_000).putString("detox_pending_action", "custom").putInt("detox_pending_from", fromIndex).putInt("detox_pending_to", toIndex).apply(); openDetoxAccessibilitySettings(); });
            return;
        }
        saveCustomDetox(fromIndex, toIndex, mode);
    }

    void saveCustomDetox(int fromIndex, int toIndex, String mode) {
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. The slot index maps
        // back as hour = index / 2 and minute = (index % 2) * 30, matching detoxTimeSlots. For
        // example, index 29 is 14:30.
        start.set(11, fromIndex / 2); start.set(12, fromIndex % 2 * 30); start.set(13, 0); start.set(14, 0);
        end.set(11, toIndex / 2); end.set(12, toIndex % 2 * 30); end.set(13, 0); end.set(14, 0);
        // An end at or before the start means the window crosses midnight, so the end moves to the
        // next day. For example, from 23:00 (46) to 01:00 (2) ends at 01:00 tomorrow. Equal
        // indices give a full 24-hour window.
        if (end.getTimeInMillis() <= start.getTimeInMillis()) end.add(Calendar.DAY_OF_YEAR, 1);
        long now = System.currentTimeMillis();
        // If the whole window is already over today, both ends move a day. This is how a start
        // that has passed becomes tomorrow's start.
        if (end.getTimeInMillis() <= now) { start.add(Calendar.DAY_OF_YEAR, 1); end.add(Calendar.DAY_OF_YEAR, 1); }
        // A window that began earlier today but has not ended starts at once. For example,
        // 21:00–23:00 chosen at 22:10 is active until 23:00.
        boolean startNow = start.getTimeInMillis() <= now && end.getTimeInMillis() > now;
        // Marking both scheduled and active means a started window still carries its start and
        // end. Any earlier detox_code and pending accessibility action are dropped.
        prefs.edit().putString("detox_mode", "Custom focus").putString("detox_protection_mode", mode).putLong("detox_start", start.getTimeInMillis()).putLong("detox_until", end.getTimeInMillis()).putBoolean("detox_scheduled", true).putBoolean("detox_active", startNow).putBoolean("detox_essential_session", false).remove("detox_code").remove("detox_pending_action").apply();
        // A start alarm is set only for a future start, but the restore alarm is set in both
        // cases.
        if (!startNow) DetoxLauncher.scheduleStart(this, start.getTimeInMillis());
        DetoxLauncher.scheduleRestore(this, end.getTimeInMillis());
        if (startNow && "focus".equals(mode)) startActivity(new Intent(this, DetoxBlockActivity.class));
        // The toast reports the outcome and shows the hub redrawn with the new state.
        Toast.makeText(this, startNow ? "Custom detox started" : "strong".equals(mode) ? "Hard Detox scheduled · Accessibility must remain enabled" : "Soft Detox scheduled · tap its notification to begin", Toast.LENGTH_LONG).show(); showDetoxHub();
    }

    void showAccountHub() {
        reset("Private by default", "Account & Sync", "Stillpoint works without an account. Online sync starts only for categories you explicitly enable.");
        String detail = PlusAccess.active(this) ? "Plus active · manage rewards and subscription." : "7-day trial for eligible users · redeem Kindness Points.";
        content.addView(menuCard("✦", "Stillpoint Plus & rewards", detail, MINT, view -> showPlus())); content.addView(gap(10));
        content.addView(menuCard("↗", "Invite & earn points", ServerApi.signedIn(this) ? "Share your code · both people earn after the friend's first activity." : "Sign in to receive a private referral code.", Color.rgb(255,242,224), view -> showReferrals())); content.addView(gap(10));
        content.addView(menuCard("○", "Local profile","Display name and medication-safety information.",Color.WHITE,view->showAccount())); content.addView(gap(10));
        content.addView(menuCard("↻","Optional online sync",ServerApi.signedIn(this)?"Signed in · choose exactly what may sync.":"Off by default · two-step email verification.",MINT,view->showOnlineSync())); content.addView(gap(10));
        addMenuGrid(content,menuCard("⌁","Privacy policy","What Stillpoint collects and your choices.",Color.WHITE,view->openWebPage("https://app.example/privacy")),menuCard("✓","Terms & safety","Wellness, emergency, detox, and community rules.",Color.WHITE,view->openWebPage("https://app.example/terms")));
        // Deletion is offered only while signed in, since it targets the online account.
        if (ServerApi.signedIn(this)) { content.addView(gap(10)); Button delete = button("Delete my account and online data", Color.rgb(180,77,70)); delete.setOnClickListener(view -> confirmAccountDeletion()); content.addView(delete); }
    }

    void showPlus() {
        reset("Support the journey","Stillpoint Plus","Essential calming and urgent help remain free. Plus includes Mobile Detox and expanded programmes.");
        // The access date is shown only while plus_until lies in the future.
        LinearLayout status=card(FOREST); TextView active=text(PlusAccess.active(this)?"Plus is active":"Free plan",23,Color.WHITE); active.setTypeface(Typeface.DEFAULT,Typeface.BOLD); status.addView(active); long until=prefs.getLong("plus_until",0); if(until>System.currentTimeMillis()) status.addView(text("Access until "+new SimpleDateFormat("d MMM yyyy",Locale.getDefault()).format(new Date(until)),13,Color.rgb(202,222,214))); content.addView(status); content.addView(gap(12));
        // Plans are not loaded without sign-in, so no purchase can start unlinked to an account.
        if(!ServerApi.signedIn(this)){LinearLayout sign=card(Color.rgb(255,242,224)); sign.addView(text("Sign in before subscribing",19,INK)); sign.addView(text("A verified account securely restores your Google Play subscription across devices.",13,MUTED)); Button open=button("Open sign in",FOREST); open.setOnClickListener(view->showOnlineSync()); sign.addView(gap(8)); sign.addView(open); content.addView(sign); return;}
        LinearLayout plans=card(Color.WHITE); TextView plansTitle=text("Google Play plans",20,INK); plansTitle.setTypeface(Typeface.DEFAULT,Typeface.BOLD); plans.addView(plansTitle); TextView loading=text("Loading eligible plans and trial…",13,MUTED); plans.addView(loading); content.addView(plans);
        // Any previous billing manager is closed before a new one is created. Views after index 1
        // (the title and loading label) are removed so repeated product callbacks don't stack
        // duplicate buttons. A pricing phase of zero micros is labelled as the free trial, and
        // offers without phases are skipped.
        if(playBilling!=null)playBilling.close(); playBilling=new PlayBillingManager(this,new PlayBillingManager.Listener(){public void status(String message){loading.setText(message);} public void products(List<ProductDetails> products){ while(plans.getChildCount()>2)plans.removeViewAt(2); if(products.isEmpty()){loading.setText("Create and activate stillpoint_plus in Play Console before testing.");return;} loading.setText("Google Play shows the final localized price and trial terms before confirmation."); for(ProductDetails product:products){ if(product.getSubscriptionOfferDetails()==null)continue; for(ProductDetails.SubscriptionOfferDetails offer:product.getSubscriptionOfferDetails()){ List<ProductDetails.PricingPhase> phases=offer.getPricingPhases().getPricingPhaseList(); if(phases.isEmpty())continue; StringBuilder label=new StringBuilder(); for(ProductDetails.PricingPhase phase:phases){if(label.length()>0)label.append(" · "); label.append(phase.getPriceAmountMicros()==0?"Free trial":phase.getFormattedPrice()+" "+phase.getBillingPeriod());} Button choose=button(label.toString(),FOREST); choose.setOnClickListener(view->playBilling.buy(product,offer.getOfferToken())); plans.addView(gap(8)); plans.addView(choose);}}}
        // After verification the screen is rebuilt, which closes this manager and reloads the
        // status card.
        public void verified(long expiresAt){loading.setText("Plus verified successfully."); showPlus();}});
        playBilling.connect();
    }

    /**
     * Without an app that handles the view intent, startActivity throws, so the error is reported
     * as a toast.
     */
    void openWebPage(String url){try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));}catch(Exception e){Toast.makeText(this,"No browser is available.",Toast.LENGTH_LONG).show();}}

    /**
     * This does nothing when signed out. Server errors and JSON failures are dropped without
     * feedback, and only a success shows the awarded points.
     */
    void claimReward(String eventType,String eventKey){ if(!ServerApi.signedIn(this))return; try{ServerApi.post(this,"/rewards/claim",new JSONObject().put("event_type",eventType).put("event_key",eventKey),(data,error)->{ if(error==null){int bonus=data.optInt("referral_bonus"); Toast.makeText(this,"+"+data.optInt("awarded")+" Kindness Points"+(bonus>0?" · +"+bonus+" referral welcome bonus":""),Toast.LENGTH_LONG).show();}});}catch(Exception ignored){} }

    void showReferrals(){
        if(!ServerApi.signedIn(this)){showOnlineSync();return;}
        reset("Grow through kindness","Invite & earn points","Invite someone you trust. Points are awarded only after their first completed activity.");
        // If the server omits the point values, 150 and 75 are shown.
        ServerApi.get(this,"/referrals",(data,error)->{ if(error!=null){Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;} String code=data.optString("referral_code"); LinearLayout card=card(MINT); card.addView(text("Your referral code",14,MUTED)); TextView value=text(code,27,INK); value.setTypeface(Typeface.DEFAULT,Typeface.BOLD); card.addView(value); card.addView(text("You earn "+data.optInt("inviter_points",150)+" points; your friend earns "+data.optInt("friend_points",75)+" after their first activity.",13,MUTED)); Button share=button("Share invitation",FOREST); share.setOnClickListener(v->shareReferral(code)); card.addView(gap(10)); card.addView(share); content.addView(card); content.addView(gap(12)); addMenuGrid(content,statCard(String.valueOf(data.optInt("invited")),"Invited","Codes applied"),statCard(String.valueOf(data.optInt("rewarded")),"Rewarded","First activity done"));
            // The apply option appears only while applied_status is empty or missing, so a code
            // can be applied only once.
            if(data.optString("applied_status").isEmpty()){content.addView(gap(12)); Button apply=button("Apply a friend's code",GREEN); apply.setOnClickListener(v->applyReferralDialog()); content.addView(apply);} });
    }
    void shareReferral(String code){Intent intent=new Intent(Intent.ACTION_SEND);intent.setType("text/plain");intent.putExtra(Intent.EXTRA_TEXT,"Join me on Stillpoint. Use referral code "+code+" after creating your account: https://app.example");startActivity(Intent.createChooser(intent,"Share Stillpoint"));}
    /**
     * The code is trimmed before sending. On success the referral screen reloads to show the new
     * counts.
     */
    void applyReferralDialog(){EditText code=input("Stillpoint referral code");new AlertDialog.Builder(this).setTitle("Apply referral code").setMessage("A new account can apply one code within 14 days.").setView(code).setNegativeButton("Cancel",null).setPositiveButton("Apply",(d,w)->{try{ServerApi.post(this,"/referrals/apply",new JSONObject().put("referral_code",code.getText().toString().trim()),(data,error)->{Toast.makeText(this,error==null?data.optString("message","Referral code applied."):error,Toast.LENGTH_LONG).show();if(error==null)showReferrals();});}catch(Exception ignored){}}).show();}

    /**
     * plus_until is replaced by the server's value, which becomes 0 if the field is absent.
     */
    void redeemReward(String rewardType){ try{ServerApi.post(this,"/rewards/redeem",new JSONObject().put("reward_type",rewardType),(data,error)->{ if(error!=null){Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;} prefs.edit().putLong("plus_until",data.optLong("plus_until")).apply(); Toast.makeText(this,"Kindness Points redeemed. Plus access updated.",Toast.LENGTH_LONG).show(); showPlus();});}catch(Exception ignored){} }

    /**
     * The local session is logged out only after the server confirms the deletion. On failure the
     * user stays signed in.
     */
    void confirmAccountDeletion(){ new AlertDialog.Builder(this).setTitle("Permanently delete account?").setMessage("This permanently deletes your sign-in, cloud records, and community data. Local phone records remain until you clear app storage or uninstall. This cannot be undone.").setNegativeButton("Cancel",null).setPositiveButton("Delete permanently",(dialog,which)->ServerApi.delete(this,"/account",(data,error)->{ if(error!=null){Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;} ServerApi.logout(this); Toast.makeText(this,"Account and online data deleted.",Toast.LENGTH_LONG).show(); showAccountHub();})).show();}

}
