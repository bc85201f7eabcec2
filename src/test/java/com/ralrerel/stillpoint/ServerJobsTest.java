/*
 * Runs account, sync, rewards, referral and Circle community flows end to end through the UI
 * against the test server, which also reveals emailed codes and stored sync keys. The helpers at
 * the top wrap recurring paths: email-code sign-in, opening screens, ticking an activity, reading
 * a value beside a label, passing the Circle consent screen and sending chat messages. Server work
 * finishes after the tap, so results are awaited with waitUntil on a toast or shown text. Tests
 * switch accounts by logging out and signing in again.
 */
package com.ralrerel.stillpoint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs J29–J31 and J33–J38: account, sync, rewards, referrals and the community, against the server replacement. */
public class ServerJobsTest extends AppTest {
  void openSync() { activity.open("More"); tap("Account & Sync"); tap("Optional online sync"); }
  /**
   * Logs out first so the sync screen offers sign-in, then uses the shared password and the code
   * the server recorded for this email; it returns only once ServerApi reports a session.
   */
  void signIn(String email) {
    ServerApi.logout(activity); openSync();
    type("Email address", email); type("Password", "calm-password-1"); tap("Sign in");
    waitUntil(() -> shows("6-digit email code"));
    type("6-digit email code", server.lastCode(email)); tap("Verify");
    waitUntil(() -> ServerApi.signedIn(activity));
  }
  void signUpAfterLogout(String email) { ServerApi.logout(activity); signUp(email); }
  /** Ticks a task on Today's activities by its title. */
  void tick(String title) { ((ViewGroup) find(title).getParent().getParent()).getChildAt(0).performClick(); idle(); }
  void openReferrals() { activity.open("More"); tap("Account & Sync"); tap("Invite & earn points"); waitUntil(() -> shows("Your referral code")); }
  /**
   * Returns the text of the second child in the label's parent, the value shown beside it such as
   * the referral code.
   */
  String next(String label) { return ((TextView) ((ViewGroup) find(label).getParent()).getChildAt(1)).getText().toString(); }
  /**
   * Waits for either the feed or the consent screen; with consent already given it returns at
   * once, otherwise it ticks both boxes and agrees, so it works on first and later visits.
   */
  void enterCircle() {
    activity.open("More"); tap("Community");
    waitUntil(() -> shows("Circle reflections") || shows("I confirm that I am 18 or older"));
    if (!shows("I confirm that I am 18 or older")) return;
    find("I confirm that I am 18 or older").performClick(); find("I accept the Community Rules and Terms").performClick();
    tap("Agree and enter Circle"); waitUntil(() -> shows("Circle reflections"));
  }
  EditText field(String hint) { return (EditText) find(hint); }
  /** Shown on the screen, not just typed in a field. */
  boolean listed(String text) { View v = find(text); return v != null && !(v instanceof EditText); }
  void share(String body) { tap("Share a reflection"); type("What did you feel", body); tap("Share"); }
  void send(String body) {
    type("Message", body); tap("➤");
    // Waits until the message appears outside the input field, meaning the send went through.
    waitUntil(() -> listed(body));
  }
  void openChat(String title) { tap("Private chat · text only"); waitUntil(() -> shows(title)); }

  @Test public void j29_anAccountIsCreatedWithTheEmailedCode() {
    String e = email("new"); start(); openSync();
    type("Email address", e); type("Password", "short-pw1"); tap("Create account");
    // "short-pw1" has 9 characters, so it is refused at once with a toast, and 300 ms later still
    // no code has reached the server.
    assertEquals("Enter a valid email and a password of at least 10 characters.", toast());
    idleFor(300); assertNull(server.lastCode(e));

    type("Password", "calm-password-1"); tap("Create account");
    waitUntil(() -> shows("6-digit email code"));
    String code = server.lastCode(e);
    // Chooses a wrong code that cannot equal the real one: 111111 when the real one is 000000,
    // otherwise 000000.
    type("6-digit email code", code.equals("000000") ? "111111" : "000000"); tap("Verify");
    // The error is set only after the server answers, so the test waits for it.
    waitUntil(() -> field("6-digit email code").getError() != null);
    assertEquals("The code is not correct. Check your email and try again.", field("6-digit email code").getError().toString());
    assertFalse(ServerApi.signedIn(activity));

    type("6-digit email code", code); tap("Verify");
    waitUntil(() -> ServerApi.signedIn(activity));
    assertTrue(shows(e + " · two-step verified")); assertTrue(shows(prefs().getString("sync_alias", "?")));
  }

  @Test public void j30_chosenCategoriesSyncTheCloudCopyIsDeletedAndLogOutShowsSignIn() {
    String e = email("sync"); start();
    prefs().edit().putString("journal", "Mon|Calm|note|-|walk").putString("foods", "Apple").putInt("plant_points", 15).apply();
    signUp(e);
    // Plant points were also stored, but only journal and food are chosen, so the server must hold
    // exactly those two keys.
    find("Journal & CBT").performClick(); find("Food diary").performClick();
    tap("Sync selected data now");
    waitUntil(() -> "Selected data synced securely.".equals(toast()));
    assertEquals(Set.of("journal", "food"), server.syncKeys(e));
    openSync(); assertTrue(shows("Last successful sync:"));

    // Deleting the cloud copy empties the server's keys while local data stays.
    tap("Delete my cloud copy"); tap("Delete");
    waitUntil(() -> "Cloud copies deleted. Local data remains.".equals(toast()));
    assertTrue(server.syncKeys(e).isEmpty());

    tap("Log out on this phone");
    assertTrue(shows("Sign in or create an account")); assertFalse(ServerApi.signedIn(activity));
    // Signing in again after logout must restore the verified header.
    signIn(e); assertTrue(shows(e + " · two-step verified"));
  }

  @Test public void syncRunsOnStopAtMostOnceAMinute() {
    String e = email("stop"); start(); signUp(e); prefs().edit().putBoolean("sync_plants", true).apply();
    // A separate activity is built so its lifecycle can be driven by hand; stopping it starts a
    // sync of the chosen plants data.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    c.pause().stop();
    // Waits for both the server keys and a recorded success time.
    waitUntil(() -> server.syncKeys(e).equals(Set.of("plants")) && prefs().getLong("sync_last_success", 0) > 0);
    // The attempt time is kept; a second stop within the minute must leave it unchanged.
    long attempt = prefs().getLong("sync_last_attempt", 0);
    prefs().edit().putBoolean("sync_journal", true).apply();
    // Journal is now chosen, yet the stop 300 ms later changes neither the attempt time nor the
    // server keys, so the one-minute limit covers attempts.
    c.start().resume().pause().stop(); idleFor(300);
    assertEquals(attempt, prefs().getLong("sync_last_attempt", 0)); assertEquals(Set.of("plants"), server.syncKeys(e));
  }

  @Test public void j31_deletingTheAccountEndsItsSignIn() {
    String e = email("delete"); start(); signUp(e);
    activity.open("More"); tap("Account & Sync"); tap("Delete my account and online data"); tap("Delete permanently");
    // After deletion the session ends and the delete option is gone; the old credentials then fail
    // at sign-in.
    waitUntil(() -> "Account and online data deleted.".equals(toast()));
    assertFalse(ServerApi.signedIn(activity)); assertFalse(shows("Delete my account and online data"));
    tap("Optional online sync"); type("Email address", e); type("Password", "calm-password-1"); tap("Sign in");
    waitUntil(() -> "Wrong email or password.".equals(toast()));
  }

  @Test public void j33_aTickedActivityEarnsKindnessPointsOncePerDay() {
    start(); signUp(email("points")); activity.open("Plan"); tap("Activities");
    tick("Morning light"); waitUntil(() -> "+10 Kindness Points".equals(toast()));
    // The next two clicks untick and tick again; the repeated tick on the same day must pay +0.
    tick("Morning light"); tick("Morning light"); waitUntil(() -> "+0 Kindness Points".equals(toast()));
  }

  @Test public void j34_aFriendsCodePaysBothAtTheFriendsFirstActivity() {
    String inviter = email("inviter"); start(); signUp(inviter); openReferrals();
    // The inviter's code is read beside its label and first tried on the inviter's own account,
    // which is refused.
    String code = next("Your referral code");
    tap("Apply a friend's code"); type("Stillpoint referral code", code); tap("Apply");
    waitUntil(() -> "You cannot apply your own code.".equals(toast()));

    signUpAfterLogout(email("friend")); openReferrals();
    tap("Apply a friend's code"); type("Stillpoint referral code", code); tap("Apply");
    // Once the code is accepted, the apply option must be gone.
    waitUntil(() -> toast().startsWith("Referral code applied") && shows("Your referral code") && !shows("Apply a friend's code"));
    activity.open("Plan"); tap("Activities"); tick("Morning light");
    // The friend's bonus is paid at the first ticked activity, together with the usual 10 points.
    waitUntil(() -> "+10 Kindness Points · +75 referral welcome bonus".equals(toast()));

    signIn(inviter); openReferrals();
    // Counts are read from the first child beside each label, unlike next(), which reads the
    // second.
    assertEquals("1", ((TextView) ((ViewGroup) find("Invited").getParent()).getChildAt(0)).getText().toString());
    assertEquals("1", ((TextView) ((ViewGroup) find("Rewarded").getParent()).getChildAt(0)).getText().toString());
    activity.open("More"); tap("Account & Sync"); tap("Stillpoint Plus & rewards"); tap("Redeem 500 Kindness Points for 1 month");
    // Redeeming is refused, and the toast shows the inviter's balance of 150 after the friend's
    // first activity.
    waitUntil(() -> "You need 500 Kindness Points; you have 150.".equals(toast()));
  }

  @Test public void j35_theCircleNeedsConsentAndRefusesContactDetails() {
    // Without an account, Community asks for two-step sign-in.
    start(); activity.open("More"); tap("Community"); assertTrue(shows("Two-step sign-in required"));
    signUp(email("circle")); activity.open("More"); tap("Community");
    // Only one of the two boxes is ticked, so entry is refused and the feed stays hidden.
    find("I confirm that I am 18 or older").performClick(); tap("Agree and enter Circle");
    assertEquals("Both confirmations are required.", toast()); assertFalse(shows("Circle reflections"));
    enterCircle();

    // "ok" is refused before any server call, since the error is checked without waiting.
    share("ok"); assertEquals("Write a few words first.", field("What did you feel").getError().toString());
    type("What did you feel", "Write to me at calm@mail.test"); tap("Share");
    // Text with an email address gets a contact-details error and is never posted.
    waitUntil(() -> field("What did you feel").getError() != null && field("What did you feel").getError().toString().startsWith("Contact details"));
    type("What did you feel", "A slow walk helped me today"); tap("Share");
    waitUntil(() -> listed("A slow walk helped me today"));
    assertTrue(shows("YOU")); assertFalse(shows("Write to me at calm@mail.test"));
  }

  @Test public void aReportedMemberCanBeBlockedAndTheirPostsDisappear() {
    String post = "Sunlight on the balcony helped";
    start(); signUp(email("loud")); enterCircle(); share(post); waitUntil(() -> listed(post));
    signUpAfterLogout(email("reader")); enterCircle();
    // The ⋮ menu is searched inside this post's own parent so the right post's menu opens.
    find((View) find(post).getParent(), "⋮").performClick(); item("Report this reflection"); item("Harassment");
    waitUntil(() -> "Thank you. Our safety team will review it.".equals(toast()));
    find((View) find(post).getParent(), "⋮").performClick(); item("Block this member"); tap("Block");
    waitUntil(() -> "Member blocked.".equals(toast()) && shows("Circle reflections"));
    assertFalse(shows(post));
  }

  @Test public void j36_membersConnectAcceptChatAndSeeTyping() {
    String author = email("author"), asker = email("asker"), post = "Breathing slowly helped tonight";
    start(); signUp(author); enterCircle(); share(post); waitUntil(() -> listed(post));
    // Aliases are read from preferences straight after each sign-up, while that account is
    // current.
    String authorAlias = prefs().getString("sync_alias", "");
    signUpAfterLogout(asker); String askerAlias = prefs().getString("sync_alias", ""); enterCircle();
    find((View) find(post).getParent(), "Connect privately").performClick();
    waitUntil(() -> "Request sent. Chat opens only if accepted.".equals(toast()));

    signIn(author); enterCircle();
    assertTrue(shows(askerAlias)); assertTrue(shows("Waiting for mutual consent"));
    // Declining removes the request; the asker then sends a new one, which the author accepts.
    tap("Not now"); waitUntil(() -> "Request declined.".equals(toast()) && !shows("Not now"));
    signIn(asker); enterCircle(); find((View) find(post).getParent(), "Connect privately").performClick();
    waitUntil(() -> "Request sent. Chat opens only if accepted.".equals(toast()));

    signIn(author); enterCircle();
    tap("Accept"); waitUntil(() -> shows("Private chat · text only"));
    // ‹ leaves the chat so the next sign-in starts from the Circle.
    openChat("Chat with " + askerAlias); send("Thank you for reaching out"); tap("‹");

    signIn(asker); enterCircle(); openChat("Chat with " + authorAlias);
    assertTrue(shows("Thank you for reaching out"));
    send("Glad we could talk"); tap("‹");

    signIn(author); enterCircle(); openChat("Chat with " + askerAlias);
    assertTrue(shows("Glad we could talk"));
    idleFor(1600); waitUntil(() -> shows(askerAlias + " is typing"));
  }

  @Test public void j37_aMemberCreatesAtMostThreeRoomsAndARoomChatPollsOnce() throws Exception {
    start(); signUp(email("rooms")); enterCircle();
    for (int i = 1; i <= 4; i++) {
      // Room names end in A to D, one per pass.
      String name = "Evening rest " + "ABCD".charAt(i - 1);
      tap("＋ New"); type("Group name", name); type("What supportive topic", "Winding down gently"); tap("Create");
      // Only the first three are awaited as created; the fourth must leave the dialog open with an
      // error.
      if (i < 4) waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && shows(name));
    }
    waitUntil(() -> field("Group name").getError() != null);
    assertEquals("You can create at most three rooms.", field("Group name").getError().toString());
    tap("Cancel");
    // The room card's button is found three levels above the room name.
    find((View) find("Evening rest A").getParent().getParent().getParent(), "Open conversation").performClick();
    waitUntil(() -> shows("No messages yet. Start gently."));
    send("Tea and a book tonight");

    // A message sent while a poll is held in flight (its proxy lookup waits) leaves one polling chain:
    // one poll each 2 s. Each finished poll sets the status line, which counts it.
    AtomicInteger asked = new AtomicInteger(), polled = new AtomicInteger(); CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    ((TextView) find("Online · anonymous · text only")).addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) { } public void onTextChanged(CharSequence s, int a, int b, int c) { }
      public void afterTextChanged(Editable s) { polled.incrementAndGet(); } });
    // The default selector is kept so it can be restored for later tests.
    ProxySelector direct = ProxySelector.getDefault();
    ProxySelector.setDefault(new ProxySelector() {
      @Override public List<Proxy> select(URI uri) {
        // Only the first lookup blocks, keeping that poll in flight until release; later lookups
        // return at once.
        asked.incrementAndGet(); if (held.getCount() > 0) { held.countDown(); try { release.await(); } catch (InterruptedException e) { } }
        return List.of(Proxy.NO_PROXY);
      }
      @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
    });
    // The finally block releases any held lookup and restores the selector even when an assert
    // fails, so no thread stays blocked.
    try {
      // After 2 s the next poll starts and blocks in its lookup; held confirms this within 10 s.
      idleFor(2000); assertTrue(held.await(10, TimeUnit.SECONDS));
      // The message is sent while that poll is held; after release the test waits for the status
      // line to change again.
      send("Another quiet evening"); int sent = polled.get(); release.countDown(); waitUntil(() -> polled.get() > sent);
      int before = polled.get(), first = asked.get();
      // Each round waits for a new lookup and for updates to equal lookups since the baseline;
      // five updates after five 2 s rounds means one poll per interval.
      for (int i = 0; i < 5; i++) { int n = asked.get(); idleFor(2000); waitUntil(() -> asked.get() > n && polled.get() - before == asked.get() - first); }
      assertEquals(5, polled.get() - before);
    } finally { release.countDown(); ProxySelector.setDefault(direct); }
  }

  @Test public void j38_privacyPolicyAndTermsOpenAsWebPages() {
    start(); activity.open("More"); tap("Account & Sync");
    // Each tap should start a view intent; getNextStartedActivity returns them in order.
    tap("Privacy policy"); Intent privacy = shadowOf(activity).getNextStartedActivity();
    tap("Terms & safety"); Intent terms = shadowOf(activity).getNextStartedActivity();
    // Both must be plain ACTION_VIEW intents to fixed web addresses.
    assertEquals(Intent.ACTION_VIEW, privacy.getAction()); assertEquals("https://app.example/privacy", privacy.getDataString());
    assertEquals(Intent.ACTION_VIEW, terms.getAction()); assertEquals("https://app.example/terms", terms.getDataString());
  }

  @Test public void anExpiredTokenIsRefreshedAndARefusedRefreshSignsOut() {
    start(); signUp(email("session")); String old = SecureStore.get(activity, "sync_access_token");
    // An expiry of 0 makes the access token look expired, so the next server call must refresh it
    // and store a new one.
    prefs().edit().putLong("sync_access_expires_at", 0).apply(); openReferrals();
    assertNotEquals(old, SecureStore.get(activity, "sync_access_token"));

    // With a refresh token the server refuses, the refresh fails and the app must sign out with a
    // toast.
    SecureStore.put(activity, "sync_refresh_token", "revoked"); prefs().edit().putLong("sync_access_expires_at", 0).apply();
    activity.open("More"); tap("Account & Sync"); tap("Invite & earn points");
    waitUntil(() -> "Your secure session expired. Please sign in again.".equals(toast()));
    assertFalse(ServerApi.signedIn(activity));
  }
}
