package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's QueryProductDetailsParams. */
public class QueryProductDetailsParams {
  List<Product> products;
  public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
  public QueryProductDetailsParams setProductList(List<Product> products) { this.products = products; return this; }
  public QueryProductDetailsParams build() { return this; }

  public static class Product {
    String productId;
    public static Product newBuilder() { return new Product(); }
    public Product setProductId(String id) { productId = id; return this; }
    /**
     * Ignores the type, so subscriptions and in-app products are not told apart.
     */
    public Product setProductType(String type) { return this; }
    public Product build() { return this; }
  }
}
