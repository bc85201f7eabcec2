package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's BillingFlowParams. */
public class BillingFlowParams {
  List<ProductDetailsParams> products;
  public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
  public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> products) { this.products = products; return this; }
  public BillingFlowParams build() { return this; }

  public static class ProductDetailsParams {
    ProductDetails productDetails;
    public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
    public ProductDetailsParams setProductDetails(ProductDetails details) { productDetails = details; return this; }
    /**
     * Ignores the token, while Play Billing uses it to pick the subscription offer.
     */
    public ProductDetailsParams setOfferToken(String token) { return this; }
    public ProductDetailsParams build() { return this; }
  }
}
