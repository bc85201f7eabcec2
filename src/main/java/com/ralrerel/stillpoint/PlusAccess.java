package com.ralrerel.stillpoint;

import android.content.Context;

/** Stillpoint Plus is active while the server-granted plus_until lies in the future. */
final class PlusAccess {
  static boolean active(Context c) { return c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE).getLong("plus_until", 0) > System.currentTimeMillis(); }
}
