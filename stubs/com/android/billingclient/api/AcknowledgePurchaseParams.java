package com.android.billingclient.api;

/** Stand-in for Google Play Billing's AcknowledgePurchaseParams. */
public class AcknowledgePurchaseParams {
  String token;
  /**
   * Returns the params object itself, unlike Play Billing, which uses a separate Builder class.
   */
  public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }
  public AcknowledgePurchaseParams setPurchaseToken(String token) { this.token = token; return this; }
  public AcknowledgePurchaseParams build() { return this; }
}
