package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingResult. */
public class BillingResult {
  final int code; final String message;
  /**
   * Unlike the library, which builds results through BillingResult.newBuilder(), this stub offers
   * only this package-private constructor.
   */
  BillingResult(int code, String message) { this.code = code; this.message = message; }
  public int getResponseCode() { return code; }
  public String getDebugMessage() { return message; }
}
