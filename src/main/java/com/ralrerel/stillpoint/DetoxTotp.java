package com.ralrerel.stillpoint;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The trusted person's Google Authenticator code for emergency detox unlock: RFC 6238 TOTP with
 * HMAC-SHA1, 6 digits and 30-second steps over a Base32 secret kept in SecureStore.
 */
final class DetoxTotp {
  private static final String KEY = "detox_totp_secret";
  private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  static String newSecret() {
    // 20 random bytes (160 bits, the HMAC-SHA1 size) give exactly 32 Base32 characters.
    byte[] bytes = new byte[20];
    new SecureRandom().nextBytes(bytes);
    StringBuilder out = new StringBuilder();
    int buffer = 0, bits = 0;
    for (byte b : bytes) {
      buffer = buffer << 8 | b & 0xff; bits += 8;
      while (bits >= 5) out.append(BASE32.charAt(buffer >> (bits -= 5) & 31));
    }
    return out.toString();
  }

  static String provisioningUri(String secret) {
    // The otpauth:// form Google Authenticator scans; its defaults are SHA1, 6 digits, 30 s.
    return "otpauth://totp/Stillpoint:Detox%20unlock?secret=" + secret + "&issuer=Stillpoint";
  }

  static boolean verifySecret(String secret, String code) {
    if (!code.matches("\\d{6}")) return false;
    // One step either side allows for clocks that differ by up to 30 seconds.
    long step = System.currentTimeMillis() / 30_000L;
    for (long s = step - 1; s <= step + 1; s++) if (code(secret, s).equals(code)) return true;
    return false;
  }

  static void save(Context c, String secret) { SecureStore.put(c, KEY, secret); }

  static boolean isConfigured(Context c) { return !SecureStore.get(c, KEY).isEmpty(); }

  static boolean verify(Context c, String code) {
    String secret = SecureStore.get(c, KEY);
    return !secret.isEmpty() && verifySecret(secret, code);
  }

  /** The 6-digit code of one 30-second step (RFC 4226 dynamic truncation). */
  static String code(String secret, long step) {
    ByteArrayOutputStream key = new ByteArrayOutputStream();
    int buffer = 0, bits = 0;
    for (char ch : secret.toUpperCase(Locale.ROOT).toCharArray()) {
      buffer = buffer << 5 | BASE32.indexOf(ch); bits += 5;
      if (bits >= 8) key.write(buffer >> (bits -= 8));
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
      byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
      int offset = hash[hash.length - 1] & 15;
      return String.format(Locale.ROOT, "%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
