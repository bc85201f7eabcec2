package com.ralrerel.stillpoint.server;

import com.android.billingclient.api.PlayStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The stand-in for the Stillpoint server: a small HTTP server on 127.0.0.1 with its state in
 * memory, serving the paths ServerApi and MainActivity call (accounts with email codes, sync,
 * rewards, referrals, Plus, the community). The email code is printed on the console instead of
 * being mailed.
 */
public final class StubServer {
  static final String PREFIX = "/stillpoint-api/v1";
  static final long DAY = 86_400_000L, TOKEN_SECONDS = 900;
  static final Map<String, Integer> POINTS = Map.of("activity", 10, "walk", 15, "journal", 10, "mindfulness", 10, "detox", 30);
  static final int INVITER_POINTS = 150, FRIEND_POINTS = 75, PLUS_MONTH_COST = 500;
  static final String[] ADJECTIVES = {"Calm", "Gentle", "Quiet", "Steady", "Kind", "Bright", "Soft", "Warm"};
  static final String[] NOUNS = {"Fern", "River", "Cedar", "Meadow", "Willow", "Harbor", "Lotus", "Pebble"};
  static final Pattern CONTACT = Pattern.compile("[\\w.+-]+@[\\w-]+\\.\\w+|(https?://|www\\.)\\S+"
      + "|\\b[\\w-]+\\.(com|net|org|in|io|app|me|co|info)\\b|\\+?\\d[\\d ().-]{6,}\\d", Pattern.CASE_INSENSITIVE);
  static StubServer running;

  static final class Account {
    long id, created = System.currentTimeMillis(), plusUntil; String email, password, alias; int points;
    boolean consent, referralPaid; Account referrer;
    final Map<String, JSONObject> sync = new HashMap<>(); final Set<String> claimed = new HashSet<>(); final Set<Account> blocked = new HashSet<>();
  }
  record Verification(String email, String password, boolean register, String code, long at) {}
  record Session(Account account, long expires) {}
  record Post(long id, Account from, String emotion, String body, long at, List<String> reports) {}
  record Message(Account from, String body, long at) {}
  /** A private chat (owner asked peer) or a support room (owner created it). */
  static final class Room {
    long id; String name, description, status; Account owner, peer;
    final Set<Account> members = new LinkedHashSet<>(); final List<Message> messages = new ArrayList<>(); final Map<Account, Long> typing = new HashMap<>();
  }
  static final class Refusal extends RuntimeException { final int status; Refusal(int status, String error) { super(error); this.status = status; } }

  final HttpServer http; final String origin;
  final SecureRandom random = new SecureRandom();
  final Map<String, Account> accounts = new HashMap<>();
  final Map<String, String> codes = new HashMap<>();
  final Map<String, Verification> verifications = new HashMap<>();
  final Map<String, Session> access = new HashMap<>();
  final Map<String, Account> refresh = new HashMap<>();
  final Map<String, Account> purchases = new HashMap<>();
  final List<Post> posts = new ArrayList<>();
  final Map<Long, Room> chats = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
  long nextId = 1;

  public static synchronized StubServer ensureRunning() {
    if (running == null) try { running = new StubServer(); } catch (Exception e) { throw new IllegalStateException(e); }
    System.setProperty("stillpoint.origin", running.origin);
    return running;
  }

  StubServer() throws Exception {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stillpoint-server"); t.setDaemon(true); return t; }));
    http.createContext(PREFIX, ex -> {
      int status = 200; Object out;
      try {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String bearer = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        synchronized (this) {
          out = handle(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(PREFIX.length()), raw.isEmpty() ? new JSONObject() : new JSONObject(raw), bearer);
        }
      } catch (Refusal r) { status = r.status; out = Map.of("error", r.getMessage());
      } catch (Exception e) { status = 500; out = Map.of("error", "Server error: " + e); }
      byte[] bytes = (out instanceof JSONObject ? out : new JSONObject((Map<?, ?>) out)).toString().getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(status, bytes.length); ex.getResponseBody().write(bytes); ex.close();
    });
    http.start();
    origin = "http://127.0.0.1:" + http.getAddress().getPort();
    System.out.println("Stillpoint server replacement at " + origin + PREFIX);
  }

  /** The last email code sent to this address (printed on the console in place of mail). */
  public synchronized String lastCode(String email) { return codes.get(email); }

  /** The sync keys this server holds for the account. */
  public synchronized Set<String> syncKeys(String email) { Account a = accounts.get(email); return a == null ? Set.of() : new HashSet<>(a.sync.keySet()); }

  Object handle(String method, String path, JSONObject in, String bearer) throws Exception {
    long now = System.currentTimeMillis();
    Matcher m = Pattern.compile("/(\\d+)").matcher(path); long id = m.find() ? Long.parseLong(m.group(1)) : 0;
    String route = method + " " + path.replaceAll("/\\d+", "/#");
    switch (route) {
      case "POST /auth/register", "POST /auth/login" -> {
        String email = in.optString("email").trim(), password = in.optString("password"); boolean register = route.endsWith("register");
        Account a = accounts.get(email);
        if (register && password.length() < 10) throw new Refusal(400, "Use a password of at least 10 characters.");
        if (register && a != null) throw new Refusal(409, "An account with this email already exists.");
        if (!register && (a == null || !a.password.equals(password))) throw new Refusal(401, "Wrong email or password.");
        String code = String.format("%06d", random.nextInt(1_000_000)), vid = UUID.randomUUID().toString();
        verifications.put(vid, new Verification(email, password, register, code, now)); codes.put(email, code);
        System.out.println("Stillpoint email code for " + email + ": " + code);
        return Map.of("verification_id", vid);
      }
      case "POST /auth/verify-registration", "POST /auth/verify-login" -> {
        Verification v = verifications.get(in.optString("verification_id"));
        if (v == null || v.register != route.endsWith("registration")) throw new Refusal(400, "This verification is no longer valid. Please start again.");
        if (now - v.at > 10 * 60_000) { verifications.remove(in.optString("verification_id")); throw new Refusal(400, "The code expired. Please request a new one."); }
        if (!v.code.equals(in.optString("code").trim())) throw new Refusal(400, "The code is not correct. Check your email and try again.");
        verifications.remove(in.optString("verification_id"));
        Account a = v.register ? account(v) : accounts.get(v.email);
        String token = UUID.randomUUID().toString(), refreshToken = UUID.randomUUID().toString();
        access.put(token, new Session(a, now + TOKEN_SECONDS * 1000)); refresh.put(refreshToken, a);
        return Map.of("access_token", token, "refresh_token", refreshToken, "expires_in", TOKEN_SECONDS, "user", Map.of("email", a.email, "alias", a.alias));
      }
      case "POST /auth/refresh" -> {
        Account a = refresh.get(in.optString("refresh_token"));
        if (a == null) throw new Refusal(401, "Your session ended. Please sign in again.");
        String token = UUID.randomUUID().toString(); access.put(token, new Session(a, now + TOKEN_SECONDS * 1000));
        return Map.of("access_token", token, "expires_in", TOKEN_SECONDS);
      }
      default -> {}
    }
    Session s = access.get(bearer);
    if (s == null || s.expires <= now) throw new Refusal(401, "Your secure session expired. Please sign in again.");
    Account me = s.account;
    if (route.startsWith("PUT /sync/")) {
      JSONObject old = me.sync.get(path.substring(6));
      if (old == null || old.optLong("client_updated_at") <= in.optLong("client_updated_at")) me.sync.put(path.substring(6), in);
      return Map.of("key", path.substring(6), "client_updated_at", me.sync.get(path.substring(6)).optLong("client_updated_at"));
    }
    switch (route) {
      case "DELETE /account/cloud-data" -> { me.sync.clear(); return Map.of("deleted", true); }
      case "DELETE /account" -> {
        accounts.remove(me.email); codes.remove(me.email);
        access.values().removeIf(x -> x.account == me); refresh.values().removeIf(x -> x == me);
        posts.removeIf(p -> p.from == me); chats.values().removeIf(c -> c.members.contains(me));
        for (Room g : groups.values()) { g.members.remove(me); g.messages.removeIf(x -> x.from == me); }
        return Map.of("deleted", true);
      }
      case "POST /rewards/claim" -> {
        Integer points = POINTS.get(in.optString("event_type"));
        if (points == null) throw new Refusal(400, "Unknown activity type.");
        if (!me.claimed.add(LocalDate.now() + " " + in.optString("event_key"))) return Map.of("awarded", 0, "referral_bonus", 0);
        me.points += points; int bonus = 0;
        if (me.referrer != null && !me.referralPaid && Set.of("activity", "walk").contains(in.optString("event_type"))) {
          me.referralPaid = true; me.referrer.points += INVITER_POINTS; me.points += FRIEND_POINTS; bonus = FRIEND_POINTS;
        }
        return Map.of("awarded", points, "referral_bonus", bonus);
      }
      case "POST /rewards/redeem" -> {
        if (!"plus_month".equals(in.optString("reward_type"))) throw new Refusal(400, "Unknown reward.");
        if (me.points < PLUS_MONTH_COST) throw new Refusal(400, "You need " + PLUS_MONTH_COST + " Kindness Points; you have " + me.points + ".");
        me.points -= PLUS_MONTH_COST; me.plusUntil = Math.max(now, me.plusUntil) + 30 * DAY;
        return Map.of("plus_until", me.plusUntil);
      }
      case "POST /billing/verify" -> {
        String token = in.optString("purchase_token");
        if (!PlayStore.purchased(in.optString("product_id"), token)) throw new Refusal(402, "Google Play could not confirm this purchase.");
        Account owner = purchases.putIfAbsent(token, me);
        if (owner == null) me.plusUntil = Math.max(now, me.plusUntil) + 30 * DAY;
        else if (owner != me) throw new Refusal(409, "This purchase belongs to another account.");
        return Map.of("plus_until", me.plusUntil);
      }
      case "GET /referrals" -> {
        long invited = accounts.values().stream().filter(a -> a.referrer == me).count();
        long rewarded = accounts.values().stream().filter(a -> a.referrer == me && a.referralPaid).count();
        return Map.of("referral_code", code(me), "inviter_points", INVITER_POINTS, "friend_points", FRIEND_POINTS, "invited", invited, "rewarded", rewarded,
            "applied_status", me.referrer == null ? "" : me.referralPaid ? "rewarded" : "pending");
      }
      case "POST /referrals/apply" -> {
        String code = in.optString("referral_code").trim();
        Account inviter = accounts.values().stream().filter(a -> code(a).equalsIgnoreCase(code)).findFirst().orElse(null);
        if (inviter == null) throw new Refusal(404, "This referral code does not exist.");
        if (inviter == me) throw new Refusal(400, "You cannot apply your own code.");
        if (me.referrer != null) throw new Refusal(409, "You have already applied a referral code.");
        if (now - me.created > 14 * DAY) throw new Refusal(400, "A new account can apply one code within 14 days.");
        me.referrer = inviter;
        return Map.of("message", "Referral code applied. You both earn points after your first activity.");
      }
      case "POST /community/consent" -> {
        if (!in.optBoolean("accept_terms") || !in.optBoolean("confirm_age_18")) throw new Refusal(400, "Both confirmations are required.");
        me.consent = true; return Map.of("accepted", true);
      }
      default -> {}
    }
    if (!route.contains(" /community")) throw new Refusal(404, "Not found.");
    if (!me.consent) throw new Refusal(403, "community_consent_required");
    switch (route) {
      case "GET /community" -> {
        List<Object> feed = new ArrayList<>(), chatList = new ArrayList<>(), groupList = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) { Post p = posts.get(i); if (!me.blocked.contains(p.from))
          feed.add(Map.of("id", p.id, "alias", p.from.alias, "emotion", p.emotion, "body", p.body, "created_at", iso(p.at), "mine", p.from == me)); }
        for (Room c : chats.values()) if (c.members.contains(me))
          chatList.add(Map.of("id", c.id, "status", c.status, "peer_alias", (c.owner == me ? c.peer : c.owner).alias, "needs_response", "pending".equals(c.status) && c.peer == me));
        for (Room g : groups.values())
          groupList.add(Map.of("id", g.id, "name", g.name, "description", g.description, "member_count", g.members.size(), "joined", g.members.contains(me)));
        return Map.of("posts", feed, "chats", chatList, "groups", groupList);
      }
      case "POST /community/posts" -> {
        String body = clean(in.optString("body").trim());
        if (body.length() < 3) throw new Refusal(400, "Write a few words first.");
        Post p = new Post(nextId++, me, in.optString("emotion", "Present"), body, now, new ArrayList<>());
        posts.add(p); return Map.of("id", p.id);
      }
      case "POST /community/posts/#/report" -> { post(id).reports.add(in.optString("reason")); return Map.of("reported", true); }
      case "POST /community/posts/#/block" -> {
        Account other = post(id).from;
        if (other == me) throw new Refusal(400, "You cannot block yourself.");
        me.blocked.add(other);
        for (Room c : chats.values()) if (c.members.contains(me) && c.members.contains(other)) c.status = "declined";
        return Map.of("blocked", true);
      }
      case "POST /community/requests" -> {
        Account other = post(in.optLong("post_id")).from;
        if (other == me) throw new Refusal(400, "You cannot start a private chat with yourself.");
        if (me.blocked.contains(other) || other.blocked.contains(me)) throw new Refusal(403, "This member is not available for private chat.");
        if (chats.values().stream().anyMatch(c -> c.members.contains(me) && c.members.contains(other) && !"declined".equals(c.status)))
          throw new Refusal(409, "You already have a conversation with this member.");
        Room c = room(chats, me); c.peer = other; c.members.add(other); c.status = "pending";
        return Map.of("id", c.id, "status", c.status);
      }
      case "POST /community/requests/#/respond" -> {
        Room c = chats.get(id);
        if (c == null || c.peer != me || !"pending".equals(c.status)) throw new Refusal(403, "Only the invited member can respond to this request.");
        c.status = in.optBoolean("accept") ? "accepted" : "declined"; return Map.of("status", c.status);
      }
      case "POST /community/groups" -> {
        String name = clean(in.optString("name").trim()), description = clean(in.optString("description").trim());
        if (name.isEmpty()) throw new Refusal(400, "Give the room a name.");
        if (groups.values().stream().filter(g -> g.owner == me).count() >= 3) throw new Refusal(400, "You can create at most three rooms.");
        Room g = room(groups, me); g.name = name; g.description = description; return Map.of("id", g.id);
      }
      case "POST /community/groups/#/join" -> {
        Room g = groups.get(id); if (g == null) throw new Refusal(404, "This room no longer exists.");
        g.members.add(me); return Map.of("joined", true);
      }
      case "GET /community/chats/#", "GET /community/groups/#/messages" -> {
        Room r = member(route.contains("chats") ? chats : groups, id, me);
        List<Object> messages = new ArrayList<>(), typing = new ArrayList<>();
        for (Message x : r.messages) messages.add(Map.of("body", x.body, "mine", x.from == me, "sender_alias", x.from.alias, "created_at", iso(x.at)));
        r.typing.forEach((a, until) -> { if (a != me && until > now) typing.add(Map.of("alias", a.alias)); });
        return Map.of("messages", messages, "typing", typing);
      }
      case "POST /community/chats/#", "POST /community/groups/#/messages" -> {
        Room r = member(route.contains("chats") ? chats : groups, id, me);
        if (r.status != null && !"accepted".equals(r.status)) throw new Refusal(403, "This chat opens only after both people agree.");
        r.messages.add(new Message(me, clean(in.optString("body").trim()), now));
        return Map.of("sent", true);
      }
      case "POST /community/chats/#/typing", "POST /community/groups/#/typing" -> {
        member(route.contains("chats") ? chats : groups, id, me).typing.put(me, now + 6000); return Map.of("typing", true);
      }
      default -> throw new Refusal(404, "Not found.");
    }
  }

  Account account(Verification v) {
    Account a = new Account(); a.id = nextId++; a.email = v.email; a.password = v.password;
    a.alias = ADJECTIVES[(int) (a.id % 8)] + " " + NOUNS[(int) (a.id / 8 % 8)] + " " + (10 + a.id);
    accounts.put(a.email, a); return a;
  }
  static String code(Account a) { return "SP" + (1000 + a.id); }
  static String iso(long at) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault()).toString(); }
  Post post(long id) { return posts.stream().filter(p -> p.id == id).findFirst().orElseThrow(() -> new Refusal(404, "This reflection is no longer available.")); }
  Room room(Map<Long, Room> rooms, Account owner) { Room r = new Room(); r.id = nextId++; r.owner = owner; r.members.add(owner); rooms.put(r.id, r); return r; }
  static Room member(Map<Long, Room> rooms, long id, Account me) {
    Room r = rooms.get(id);
    if (r == null || !r.members.contains(me)) throw new Refusal(403, "Only members can open this conversation.");
    return r;
  }
  /** Community text may carry no contact details or links. */
  static String clean(String text) {
    if (CONTACT.matcher(text).find()) throw new Refusal(400, "Contact details and links are not allowed: remove email addresses, phone numbers and web addresses.");
    return text;
  }
}
