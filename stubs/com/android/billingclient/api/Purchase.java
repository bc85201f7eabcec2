package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's Purchase: an approved subscription purchase issued by PlayStore. */
public class Purchase {
  public interface PurchaseState { int PURCHASED = 1; }
  final String productId, token; boolean acknowledged;
  Purchase(String productId, String token) { this.productId = productId; this.token = token; }
  public String getPurchaseToken() { return token; }
  public List<String> getProducts() { return List.of(productId); }
  /**
   * Always PURCHASED here, while Play Billing can also report PENDING.
   */
  public int getPurchaseState() { return PurchaseState.PURCHASED; }
  public boolean isAcknowledged() { return acknowledged; }
}
