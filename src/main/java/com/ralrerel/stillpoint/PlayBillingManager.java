package com.ralrerel.stillpoint;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import org.json.JSONObject;

/**
 * Google Play Billing for the stillpoint_plus subscription. Google Play only takes the payment:
 * each purchase token goes to the Stillpoint server, whose plus_until is what makes Plus active.
 */
final class PlayBillingManager implements PurchasesUpdatedListener {
  static final String PRODUCT = "stillpoint_plus";

  interface Listener { void status(String message); void products(List<ProductDetails> products); void verified(long expiresAt); }

  private final Activity activity; private final Listener listener; private final BillingClient client;
  private boolean closed;

  PlayBillingManager(Activity activity, Listener listener) {
    this.activity = activity; this.listener = listener;
    client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
  }

  void connect() {
    client.startConnection(new BillingClientStateListener() {
      public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() != BillingResponseCode.OK) { status("Google Play Billing is unavailable: " + result.getDebugMessage()); return; }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build())).build(), (r, products) -> activity.runOnUiThread(() -> {
          if (r.getResponseCode() == BillingResponseCode.OK) listener.products(products); else listener.status("Plans could not be loaded: " + r.getDebugMessage()); }));
        // An owned subscription (e.g. on a new phone) is verified while Plus is not active here, so
        // the redraw after verification does not verify it again.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (r, purchases) -> {
          if (!PlusAccess.active(activity)) verify(purchases); });
      }
      public void onBillingServiceDisconnected() { status("Google Play Billing disconnected. Reopen this screen to retry."); }
    });
  }

  void buy(ProductDetails product, String offerToken) {
    BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offerToken).build())).build());
    if (result.getResponseCode() != BillingResponseCode.OK) status("Google Play could not start the purchase: " + result.getDebugMessage());
  }

  @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (result.getResponseCode() == BillingResponseCode.OK) verify(purchases);
    else status(result.getResponseCode() == BillingResponseCode.USER_CANCELED ? "Purchase cancelled." : "Purchase failed: " + result.getDebugMessage());
  }

  /**
   * Pending purchases wait for Google Play's next update. The server's plus_until is stored and the
   * purchase acknowledged only after the server accepted it; a closed manager no longer redraws.
   */
  private void verify(List<Purchase> purchases) {
    if (purchases != null) for (Purchase p : purchases) if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.getProducts().contains(PRODUCT)) try {
      ServerApi.post(activity, "/billing/verify", new JSONObject().put("product_id", PRODUCT).put("purchase_token", p.getPurchaseToken()), (data, error) -> {
        if (error != null) { status(error); return; }
        long until = data.optLong("plus_until");
        activity.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE).edit().putLong("plus_until", until).apply();
        if (!p.isAcknowledged()) client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(), r -> {});
        if (!closed && PlusAccess.active(activity)) listener.verified(until);
      });
    } catch (Exception ignored) {}
  }

  private void status(String message) { activity.runOnUiThread(() -> listener.status(message)); }

  void close() { closed = true; client.endConnection(); }
}
