package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play Billing's ProductDetails: a subscription with its offers, as PlayStore.addProduct lists it. */
public class ProductDetails {
  final String productId; final List<SubscriptionOfferDetails> offers = new ArrayList<>();
  ProductDetails(String productId) { this.productId = productId; }
  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

  public static class SubscriptionOfferDetails {
    final String offerToken; final PricingPhases phases;
    /**
     * Every offer here has exactly one pricing phase, while Play Billing offers can list several,
     * such as a trial before the base price.
     */
    SubscriptionOfferDetails(String offerToken, PricingPhase phase) { this.offerToken = offerToken; phases = new PricingPhases(List.of(phase)); }
    public String getOfferToken() { return offerToken; }
    public PricingPhases getPricingPhases() { return phases; }
  }

  public static class PricingPhases {
    final List<PricingPhase> list;
    PricingPhases(List<PricingPhase> list) { this.list = list; }
    public List<PricingPhase> getPricingPhaseList() { return list; }
  }

  public static class PricingPhase {
    final long micros; final String price, period;
    PricingPhase(long micros, String price, String period) { this.micros = micros; this.price = price; this.period = period; }
    public long getPriceAmountMicros() { return micros; }
    public String getFormattedPrice() { return price; }
    public String getBillingPeriod() { return period; }
  }
}
