package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play Billing's BillingClient: answers from PlayStore, unpaid unless a test approved the purchase. */
public class BillingClient {
  public interface BillingResponseCode { int OK = 0; int USER_CANCELED = 1; }
  public interface ProductType { String SUBS = "subs"; }
  final PurchasesUpdatedListener listener;
  BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

  public static Builder newBuilder(Context context) { return new Builder(); }
  public static class Builder {
    PurchasesUpdatedListener listener;
    public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
    public Builder enablePendingPurchases() { return this; }
    public BillingClient build() { return new BillingClient(listener); }
  }

  static BillingResult result(int code) { return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Purchase cancelled"); }
  /**
   * Reports setup as OK at once on the calling thread, whereas Play Billing connects to the Play
   * Store service and answers later.
   */
  public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(result(BillingResponseCode.OK)); }
  public void endConnection() {}

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product p : params.products)
      for (ProductDetails d : PlayStore.products) if (d.productId.equals(p.productId)) found.add(d);
    l.onProductDetailsResponse(result(BillingResponseCode.OK), found);
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
    l.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(PlayStore.owned));
  }

  /**
   * Shows no purchase screen and calls the listener before returning, whereas Play Billing reports
   * the result after the user's choice.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    Purchase bought = PlayStore.buy(params.products.get(0).productDetails.productId);
    if (bought == null) listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
    else listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(bought));
    return result(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
    for (Purchase p : PlayStore.owned) if (p.token.equals(params.token)) p.acknowledged = true;
    l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
  }
}
