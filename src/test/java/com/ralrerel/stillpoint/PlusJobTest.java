/*
 * Drives the Plus screen through the UI and checks four things. Buying needs a sign-in and a
 * configured Play product. A cancelled purchase keeps the free plan with plus_until at 0. An
 * approved purchase stores an expiry about a month ahead and opens Mobile detox without the Plus
 * offer. Redeeming Kindness Points succeeds only once enough have been claimed. PlayStore is
 * emptied before every test so products and approvals never carry over.
 */
package com.ralrerel.stillpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J32 Stillpoint Plus: sign-in gate, Google Play plans, purchases verified by the server, Kindness Points redeemed. */
public class PlusJobTest extends AppTest {
  /**
   * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  static final long DAY = 86_400_000L;

  @Before public void emptyStore() { PlayStore.reset(); }

  /**
   * The tests call this again after signing up or adding a product, so the screen they check is
   * opened with the new state.
   */
  void openPlus() { activity.open("More"); tap("Account & Sync"); tap("Stillpoint Plus & rewards"); }

  @Test public void plusIsBoughtOnGooglePlayAndVerifiedByTheServer() {
    start(); openPlus();
    assertTrue(shows("Sign in before subscribing"));
    signUp(email("plus")); openPlus();
    assertTrue(shows("Create and activate stillpoint_plus in Play Console before testing."));

    PlayStore.addProduct("stillpoint_plus", "monthly", 4_990_000, "€4.99", "P1M"); openPlus();
    tap("€4.99 P1M");
    // No purchase was approved, so PlayStore cancels it: the plan stays free and plus_until keeps
    // the default 0.
    assertTrue(shows("Purchase cancelled.")); assertTrue(shows("Free plan")); assertEquals(0, prefs().getLong("plus_until", 0));

    // Activation arrives after the tap, so the test waits for it instead of asserting at once.
    PlayStore.approveNextPurchase(); tap("€4.99 P1M");
    waitUntil(() -> shows("Plus is active"));
    long until = prefs().getLong("plus_until", 0);
    // The expiry must lie more than 29 × DAY ahead, that is more than 2,505,600,000 ms.
    assertTrue(until > System.currentTimeMillis() + 29 * DAY);
    // The date is built with the device's default locale and the same pattern, so the check does
    // not depend on the locale.
    assertTrue(shows("Access until " + new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(until))));

    activity.open("More"); tap("Mobile detox"); tap("Continue");
    // With Plus active, the detox flow goes straight to its start screen.
    assertTrue(shows("Ready when you are")); assertFalse(shows("Included with Stillpoint Plus"));
  }

  @Test public void kindnessPointsBuyAMonthOnlyWhenThereAreEnough() {
    start(); signUp(email("redeem")); openPlus();
    tap("Redeem 500 Kindness Points for 1 month");
    waitUntil(() -> "You need 500 Kindness Points; you have 0.".equals(toast()));
    assertTrue(shows("Free plan"));

    int toasts = ShadowToast.shownToastCount();
    // Each claim uses its own id so none is a repeat; at the +10 per activity seen elsewhere, 50
    // claims make exactly 500.
    for (int i = 0; i < 50; i++) activity.claimReward("activity", "plus-" + i);
    // Each claim ends in one toast, so 50 new toasts mean every claim finished before redeeming.
    waitUntil(() -> ShadowToast.shownToastCount() == toasts + 50);
    tap("Redeem 500 Kindness Points for 1 month");
    waitUntil(() -> shows("Plus is active"));
    assertTrue(prefs().getLong("plus_until", 0) > System.currentTimeMillis() + 29 * DAY);
  }
}
