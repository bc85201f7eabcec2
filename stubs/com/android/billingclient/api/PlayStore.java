package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test control for the Google Play Billing stand-in, in place of the Play Store and its Console. It
 * lists only products a test added, and every purchase flow ends unpaid unless a test approved it.
 * The server replacement asks purchased() to verify a token.
 */
public final class PlayStore {
  static final List<ProductDetails> products = new ArrayList<>();
  static final List<Purchase> owned = new CopyOnWriteArrayList<>();
  static boolean approveNext;

  /** Adds a subscription offer with one pricing phase, listing the product if it is new. */
  public static void addProduct(String productId, String offerToken, long priceMicros, String formattedPrice, String billingPeriod) {
    ProductDetails product = products.stream().filter(p -> p.productId.equals(productId)).findFirst().orElse(null);
    if (product == null) products.add(product = new ProductDetails(productId));
    product.offers.add(new ProductDetails.SubscriptionOfferDetails(offerToken, new ProductDetails.PricingPhase(priceMicros, formattedPrice, billingPeriod)));
  }

  /** The next purchase flow is paid instead of cancelled. */
  public static void approveNextPurchase() { approveNext = true; }

  public static void reset() { products.clear(); owned.clear(); approveNext = false; }

  /** True only for a token this store issued for an approved purchase of productId. */
  public static boolean purchased(String productId, String purchaseToken) {
    for (Purchase p : owned) if (p.productId.equals(productId) && p.token.equals(purchaseToken)) return true;
    return false;
  }

  static Purchase buy(String productId) {
    if (!approveNext) return null;
    // Approval covers only one purchase, and each token is a fresh random one, so purchased()
    // accepts only tokens issued here.
    approveNext = false; Purchase p = new Purchase(productId, "play-" + UUID.randomUUID()); owned.add(p); return p;
  }
}
