/*
 * Sends JSON requests to the Stillpoint server and hands each result back on the main thread
 * through Callback. Every request goes through call, which runs on its own thread. For
 * authenticated requests, call first asks validAccessToken for a token. That method reuses the
 * stored access token until 30 seconds before it expires, and otherwise trades the refresh token
 * for a new one. Tokens live in SecureStore, while the expiry time, email and alias live in the
 * "stillpoint_native" preferences. verify writes all of these, and logout clears them.
 */
package com.ralrerel.stillpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Small authenticated client for the Stillpoint server. */
public final class ServerApi {
  /**
   * The origin can be overridden through the "stillpoint.origin" system property, and BASE adds
   * the API prefix that every request path is appended to.
   */
  public static final String ORIGIN = System.getProperty("stillpoint.origin", "https://service.example");
  public static final String BASE = ORIGIN + "/stillpoint-api/v1";

  /**
   * On success, error is null and data holds the parsed reply, which may be empty. On an HTTP
   * error, data is the parsed error body and error is the message. When a failure happens before
   * parsing, data is null.
   */
  public interface Callback { void done(JSONObject data, String error); }

  static void call(Context c, String method, String path, JSONObject body,
                   boolean auth, Callback callback) {
    // Each call gets its own thread, which ends with the call, so network I/O stays off the main
    // thread. The result is posted back to the main looper below, so callers may touch views
    // inside the callback.
    new Thread(() -> {
      // Both stay null unless a step below sets them, so a 2xx reply ends with a null error.
      String error = null; JSONObject result = null;
      try {
        // The path is appended directly to BASE, so it must begin with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // A connect or read timeout throws, and the catch at the bottom turns it into the error
        // message.
        connection.setRequestMethod(method); connection.setConnectTimeout(12000); connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        if (auth) {
          // An empty token means there is no refresh token, or the refresh was rejected or
          // unreadable.
          String token = validAccessToken(c);
          if (token.isEmpty()) throw new IOException("Your secure session expired. Please sign in again.");
          connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // GET and DELETE pass a null body, so no output stream is opened for them.
        if (body != null) {
          connection.setDoOutput(true);
          try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
          }
        }
        // Reading the status sends the request and waits for the reply.
        int status = connection.getResponseCode();
        // Non-2xx replies are read from the error stream, which can be null when there is no body,
        // hence the check below.
        InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        String raw = "";
        if (in != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
          StringBuilder sb = new StringBuilder(); for (String line; (line = r.readLine()) != null;) sb.append(line); raw = sb.toString();
        }
        String cleanRaw = raw.trim();
        // Non-JSON bodies (e.g. proxy error pages) are reported as a connection failure.
        if (!cleanRaw.isEmpty() && !cleanRaw.startsWith("{"))
          throw new IOException(status >= 500
              ? "Stillpoint service is temporarily unavailable. Please try again shortly."
              : "Stillpoint received an unexpected server response.");
        // An empty body, for example from a 204, still gives the callback a non-null empty object.
        result = cleanRaw.isEmpty() ? new JSONObject() : new JSONObject(cleanRaw);
        // The server's "error" field is preferred; otherwise the message reads, for example,
        // "Server error 404".
        if (status < 200 || status >= 300) error = result.optString("error", "Server error " + status);
      } catch (JSONException e) { error = "Stillpoint received an invalid server response. Please try again.";
      } catch (Exception e) { error = e.getMessage() == null ? "Could not connect to Stillpoint server." : e.getMessage(); }
      // Effectively final copies, so the posted lambda can capture them.
      String finalError = error; JSONObject finalResult = result;
      new Handler(Looper.getMainLooper()).post(() -> callback.done(finalResult, finalError));
    }).start();
  }

  /**
   * Does blocking network I/O when a refresh is needed, so it must run off the main thread, as
   * call does.
   */
  static String validAccessToken(Context c) throws IOException {
    SharedPreferences p = c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    String token = SecureStore.get(c, "sync_access_token");
    // The 30-second margin avoids sending a token that may expire in flight. A token with 20
    // seconds left is therefore refreshed.
    if (!token.isEmpty() && p.getLong("sync_access_expires_at", 0) > System.currentTimeMillis() + 30_000)
      return token;
    String refresh = SecureStore.get(c, "sync_refresh_token");
    // Returning "" makes call fail with the session-expired message.
    if (refresh.isEmpty()) return "";
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/auth/refresh").openConnection();
      connection.setRequestMethod("POST"); connection.setConnectTimeout(12000); connection.setReadTimeout(15000);
      connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(new JSONObject().put("refresh_token", refresh).toString().getBytes(StandardCharsets.UTF_8));
      }
      // Any non-200 refresh reply signs the user out completely. A network failure is thrown on, so
      // call reports it as one, and a reply that does not parse, caught below, only returns "";
      // both keep the stored tokens.
      if (connection.getResponseCode() != 200) {
        logout(c); return "";
      }
      StringBuilder body = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          connection.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = reader.readLine()) != null;) body.append(line);
      }
      // Only the access token and its expiry are replaced here, and the stored refresh token is
      // kept.
      JSONObject result = new JSONObject(body.toString());
      // A reply without access_token stores and returns "", which call treats as an expired
      // session.
      token = result.optString("access_token");
      SecureStore.put(c, "sync_access_token", token);
      // expires_in is in seconds and defaults to 900, giving an expiry 15 minutes from now.
      p.edit().putLong("sync_access_expires_at",
          System.currentTimeMillis() + result.optLong("expires_in", 900) * 1000).apply();
      return token;
    } catch (JSONException e) { return ""; }
  }

  public static void register(Context c, String email, String password, Callback callback) {
    // A failure while building the body is reported straight to the callback on the calling
    // thread, not through the main looper.
    try { call(c, "POST", "/auth/register", new JSONObject().put("email", email).put("password", password), false, callback); }
    catch (Exception e) { callback.done(null, e.getMessage()); }
  }

  public static void login(Context c, String email, String password, Callback callback) {
    try { call(c, "POST", "/auth/login", new JSONObject().put("email", email).put("password", password), false, callback); }
    catch (Exception e) { callback.done(null, e.getMessage()); }
  }

  public static void verify(Context c, boolean registering, String id, String code, Callback callback) {
    try {
      // The flag picks the registration or login verification endpoint. The callback below runs on
      // the main thread, so tokens are saved before the caller's callback sees the reply.
      call(c, "POST", registering ? "/auth/verify-registration" : "/auth/verify-login",
          new JSONObject().put("verification_id", id).put("code", code).put("device", "Stillpoint Android"),
          false, (data, error) -> {
            // Stores the session only when the reply actually carries an access token. An error
            // reply is forwarded unchanged.
            if (error == null && data != null && data.has("access_token")) {
              SecureStore.put(c, "sync_access_token", data.optString("access_token"));
              SecureStore.put(c, "sync_refresh_token", data.optString("refresh_token"));
              c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE).edit()
                  .putLong("sync_access_expires_at", System.currentTimeMillis() + data.optLong("expires_in", 900) * 1000)
                  .putString("sync_email", data.optJSONObject("user").optString("email"))
                  .putString("sync_alias", data.optJSONObject("user").optString("alias"))
                  .apply();
            }
            callback.done(data, error);
          });
    } catch (Exception e) { callback.done(null, e.getMessage()); }
  }

  public static void putSync(Context c, String key, JSONObject value, long updatedAt, Callback callback) {
    // The value is wrapped under "data" together with the client timestamp, and key becomes the
    // last path segment.
    try { call(c, "PUT", "/sync/" + key, new JSONObject().put("data", value).put("client_updated_at", updatedAt), true, callback); }
    catch (Exception e) { callback.done(null, e.getMessage()); }
  }

  public static void get(Context c, String path, Callback callback) {
    call(c, "GET", path, null, true, callback);
  }

  public static void post(Context c, String path, JSONObject body, Callback callback) {
    call(c, "POST", path, body, true, callback);
  }

  public static void delete(Context c, String path, Callback callback) {
    call(c, "DELETE", path, null, true, callback);
  }

  public static boolean signedIn(Context c) {
    // Checks only that an access token is present, not whether it has expired.
    return !SecureStore.get(c, "sync_access_token").isEmpty();
  }

  public static void logout(Context c) {
    // Clears both token stores and the profile fields, so signedIn becomes false and the next
    // authenticated call fails.
    SecureStore.remove(c, "sync_access_token", "sync_refresh_token");
    c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE).edit()
        .remove("sync_access_token").remove("sync_refresh_token").remove("sync_access_expires_at")
        .remove("sync_email").remove("sync_alias").apply();
  }
}
