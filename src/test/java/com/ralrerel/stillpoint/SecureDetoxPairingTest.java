/*
 * Checks emergency-unlock pairing with the trusted person's authenticator. ZXing decodes the QR in
 * the pairing dialog to recover the otpauth secret, DetoxTotp codes are typed back, and the stored
 * pairing is then inspected. The other tests pin DetoxTotp's time-step window and input rules.
 * They also check that logout clears the sync tokens held in SecureStore. Plus access is written
 * to preferences first so the detox screen shows its setup.
 */
package com.ralrerel.stillpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J23: pairing the trusted person's Authenticator from the QR, TOTP's rules, and SecureStore under them. */
public class SecureDetoxPairingTest extends AppTest {
  /**
   * Current 30-second TOTP step, for example 90,000 ms gives step 3.
   */
  static long step() { return System.currentTimeMillis() / 30_000L; }

  @Test public void pairsFromTheQrCodeAndAWrongCodeKeepsTheEarlierPairing() throws Exception {
    // One day of Plus is stored before start so Mobile detox opens its setup instead of the Plus
    // offer.
    prefs().edit().putLong("plus_until", System.currentTimeMillis() + 86_400_000L).apply();
    start(); activity.open("More"); tap("Mobile detox"); tap("Continue");
    assertTrue(shows("Emergency unlock setup required"));

    tap("Pair trusted Authenticator");
    String secret = scannedSecret();
    type("6-digit Authenticator code", DetoxTotp.code(secret, step())); tap("Verify and save");
    assertTrue(shows("Trusted-person Authenticator ready"));
    // Dumps every stored value in stillpoint_secure; the raw secret must not appear there, and the
    // assert prints the dump if it does.
    String stored = String.valueOf(activity.getSharedPreferences("stillpoint_secure", 0).getAll());
    assertFalse(stored, stored.contains(secret));

    tap("Change Authenticator pairing");
    // The new dialog's QR yields a different secret, and right is its valid code for this step.
    String other = scannedSecret(), right = DetoxTotp.code(other, step());
    // Adds one modulo a million and pads to six digits, for example 999999 becomes 000000, so the
    // entry is well-formed but wrong.
    type("6-digit Authenticator code", String.format("%06d", (Integer.parseInt(right) + 1) % 1_000_000)); tap("Verify and save");
    assertTrue(toast().startsWith("Code did not match"));

    // After a restart the first pairing is still in force: its code verifies and the refused
    // pairing's code does not.
    start(); activity.open("More"); tap("Mobile detox");
    assertTrue(shows("Trusted-person Authenticator ready"));
    assertTrue(DetoxTotp.verify(activity, DetoxTotp.code(secret, step())));
    assertFalse(DetoxTotp.verify(activity, right));
  }

  /** What Google Authenticator would read from the pairing dialog's QR. */
  String scannedSecret() throws Exception {
    // Finds the first ImageView holding a bitmap in the latest dialog and copies its pixels as
    // ARGB ints for ZXing.
    Bitmap qr = ((BitmapDrawable) image(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getDrawable()).getBitmap();
    int[] pixels = new int[qr.getWidth() * qr.getHeight()];
    qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
    // HybridBinarizer reduces the luminance to black and white, and QRCodeReader returns the
    // encoded text.
    String uri = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    assertTrue(uri, uri.startsWith("otpauth://totp/") && "Stillpoint".equals(Uri.parse(uri).getQueryParameter("issuer")));
    return Uri.parse(uri).getQueryParameter("secret");
  }
  /**
   * Depth-first search over children in index order, returning the first ImageView with a
   * BitmapDrawable, or null when none exists.
   */
  static ImageView image(View v) {
    if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { ImageView f = image(((ViewGroup) v).getChildAt(i)); if (f != null) return f; }
    return null;
  }

  @Test public void codesFollowRfc6238WithinOneStepEitherSide() {
    String rfc = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    // 59 / 30 is integer division, so this is step 1, the time 59 s.
    assertEquals("287082", DetoxTotp.code(rfc, 59 / 30));
    String secret = DetoxTotp.newSecret();
    assertEquals(32, secret.length());
    long now = step();
    // Codes from one step before to one step after now are accepted, a window of three steps.
    for (long s = now - 1; s <= now + 1; s++) assertTrue(DetoxTotp.verifySecret(secret, DetoxTotp.code(secret, s)));
    assertFalse(DetoxTotp.verifySecret(secret, DetoxTotp.code(secret, now + 2)));
    assertFalse(DetoxTotp.verifySecret(secret, DetoxTotp.code(secret, now - 2)));
    // A trailing space and a five-digit code are both refused, so input is neither trimmed nor
    // padded.
    assertFalse(DetoxTotp.verifySecret(secret, DetoxTotp.code(secret, now) + " "));
    assertFalse(DetoxTotp.verifySecret(secret, "12345"));
    // The secret was never paired on this fresh activity, so even its correct code fails verify.
    assertFalse(DetoxTotp.verify(start(), DetoxTotp.code(secret, now)));
  }

  @Test public void logoutRemovesTheStoredTokens() {
    start();
    SecureStore.put(activity, "sync_access_token", "access");
    SecureStore.put(activity, "sync_refresh_token", "refresh");
    assertTrue(ServerApi.signedIn(activity));
    ServerApi.logout(activity);
    // Concatenating two nulls would give "nullnull", so this passes only if both tokens read back
    // as empty strings.
    assertEquals("", SecureStore.get(activity, "sync_access_token") + SecureStore.get(activity, "sync_refresh_token"));
  }
}
