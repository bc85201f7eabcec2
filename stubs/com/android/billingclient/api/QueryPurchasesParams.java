package com.android.billingclient.api;

/** Stand-in for Google Play Billing's QueryPurchasesParams. */
public class QueryPurchasesParams {
  public static QueryPurchasesParams newBuilder() { return new QueryPurchasesParams(); }
  /**
   * Ignores the product type.
   */
  public QueryPurchasesParams setProductType(String type) { return this; }
  public QueryPurchasesParams build() { return this; }
}
