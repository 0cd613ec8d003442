// A small in-memory replacement of the Quarivik server for development and tests. It answers the app's
// QuarivikApi over HTTP on 127.0.0.1 in the wire format of notes/wire.md: GET /api/state, POST /api/actions/<type>,
// POST /api/auth/<type>, the digital delivery/inventory/upload endpoints and /android/update.json. Data lives in
// memory (the public field db), seeded from seed.json beside this file; "mail" is printed and kept in mail().
// Billing is a stand-in: a QRIS payment stays pending, whatever the app does (only a test sets its status "paid").
// Alone: java -cp <android-all or org.json jar>:<classes> server.QuarivikServer [port]  (or -Dquarivik.port=N)
//
// Releases: releases() is a temp folder; a file quarivik-<versionCode>-<versionName>.apk in it (e.g.
// quarivik-41-1.2.28.apk; placeRelease writes one) is a release. /android/update.json answers the highest one
// (size and SHA-256 of the file, minimumVersionCode = versionCode), and the file is served at
// /android/quarivik-<versionCode>.apk (the name AppUpdates downloads) and /android/<file name>. reset() leaves
// only the seeded running release 40 "1.2.27"; an empty folder answers 404.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class QuarivikServer {
  public static final String GOOGLE_CLIENT_ID = "418000000000-quarivikdev.apps.googleusercontent.com";
  static final long FEE = 5_000, MAX_UPLOAD = 100_000_000L;
  static final List<String> BANKS = List.of("BCA", "BRI", "Mandiri", "BNI", "BSI", "Bank Jago", "BTN", "SeaBank"),
      E_WALLETS = List.of("DANA", "GoPay", "OVO", "ShopeePay"), CONDITIONS = List.of("Baru", "Seperti baru", "Bekas baik", "Perlu perbaikan");
  static final Pattern RELEASE = Pattern.compile("quarivik-([0-9]{1,9})-([0-9]{1,8}\\.[0-9]{1,8}\\.[0-9]{1,8})\\.apk"),
      EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), SHIFT = Pattern.compile("now(?:([+-][0-9]+)([mhd]))?");

  /** The store: platform, users (password, wallet), products (digital stock), requests, offers, orders, conversations,
   *  messages, notifications, payments, withdrawals, ledger, favorites, files. Tests change it in synchronized (server). */
  public final JSONObject db = new JSONObject();
  private final HttpServer http;
  private final Path releases;
  private final List<String> mail = new ArrayList<>();
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, JSONObject> challenges = new HashMap<>(), tickets = new HashMap<>(), registrations = new HashMap<>();
  private final Map<String, byte[]> files = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  /** An answer with a non-2xx status and body {"error": message}. */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1;
    final int status;
    Fail(int status, String message) { super(message); this.status = status; }
  }

  private record Raw(int status, String type, byte[] bytes, String fileName) {}

  private QuarivikServer(int port) throws IOException {
    releases = Files.createTempDirectory("quarivik-releases");
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newFixedThreadPool(6, task -> { Thread t = new Thread(task, "quarivik-server"); t.setDaemon(true); return t; }));
    reset();
    http.start();
  }

  public static QuarivikServer start(int port) {
    try { return new QuarivikServer(port); } catch (IOException e) { throw new IllegalStateException(e); }
  }

  public static void main(String[] args) throws Exception {
    QuarivikServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("quarivik.port", 8787));
    System.out.println("Quarivik server replacement at " + server.origin() + " (releases: " + server.releases() + ")");
    Thread.currentThread().join();
  }

  public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
  public Path releases() { return releases; }
  /** Stops listening and removes the releases folder. */
  public void stop() {
    http.stop(0);
    ((ExecutorService) http.getExecutor()).shutdownNow();
    try (DirectoryStream<Path> left = Files.newDirectoryStream(releases)) {
      for (Path path : left) Files.deleteIfExists(path);
      Files.deleteIfExists(releases);
    } catch (IOException ignored) { }
  }
  public synchronized List<String> mail() { return new ArrayList<>(mail); }

  /** Reseeds db from seed.json; forgets sessions, codes, uploads and mail; leaves only the seeded release. */
  public synchronized void reset() {
    JSONObject seed;
    InputStream resource = QuarivikServer.class.getResourceAsStream("seed.json");
    try (InputStream in = resource != null ? resource : Files.newInputStream(Path.of(System.getProperty("quarivik.seed", "stubs/server/seed.json")))) {
      seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
    } catch (IOException | JSONException e) { throw new IllegalStateException("seed.json: " + e, e); }
    relative(seed);
    for (String key : keys(db)) db.remove(key);
    for (String key : keys(seed)) if (!key.startsWith("_") && !key.equals("releases")) put(db, key, seed.opt(key));
    sessions.clear(); challenges.clear(); tickets.clear(); registrations.clear(); files.clear(); mail.clear();
    for (JSONObject f : list("files")) files.put(id(f), Media.pdf(s(f, "text")));
    try (DirectoryStream<Path> old = Files.newDirectoryStream(releases)) {
      for (Path path : old) Files.delete(path);
      // Each seeded release file holds a short UTF-8 text, not a ZIP-based APK. The manifest's
      // size and SHA-256 describe that text, and Android's package installer would not accept the
      // download.
      for (JSONObject r : objects(seed.optJSONArray("releases")))
        placeRelease(r.optInt("versionCode"), s(r, "versionName"), ("Quarivik " + s(r, "versionName") + " (stand-in APK)").getBytes(UTF_8));
    } catch (IOException e) { throw new IllegalStateException(e); }
  }

  /** Writes releases()/quarivik-<code>-<name>.apk. */
  public Path placeRelease(int versionCode, String versionName, byte[] apk) throws IOException {
    return Files.write(releases.resolve("quarivik-" + versionCode + "-" + versionName + ".apk"), apk);
  }

  // ------------------------------------------------------------------------------------ HTTP

  private void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getRawPath();
      boolean upload = path.equals("/api/digital-upload");
      byte[] body = ex.getRequestBody().readNBytes((int) (upload ? MAX_UPLOAD + 1 : 8_000_000));
      Object answer;
      try {
        synchronized (this) { // serialized inside the lock: answers share objects with db
          answer = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body, ex.getRequestHeaders());
          if (!(answer instanceof Raw)) answer = new Raw(upload ? 201 : 200, "application/json", answer.toString().getBytes(UTF_8), null);
        }
      } catch (Fail f) {
        answer = new Raw(f.status, "application/json", o("error", f.getMessage()).toString().getBytes(UTF_8), null);
      } catch (Exception e) {
        e.printStackTrace();
        answer = new Raw(500, "application/json", o("error", "Terjadi kesalahan pada server.").toString().getBytes(UTF_8), null);
      }
      Raw raw = (Raw) answer;
      ex.getResponseHeaders().set("Content-Type", raw.type() + (raw.type().endsWith("json") ? "; charset=utf-8" : ""));
      ex.getResponseHeaders().set("Cache-Control", "no-store");
      if (raw.fileName() != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + raw.fileName() + "\"");
      ex.sendResponseHeaders(raw.status(), raw.bytes().length == 0 ? -1 : raw.bytes().length);
      ex.getResponseBody().write(raw.bytes());
    } catch (IOException ignored) {
    } finally { ex.close(); }
  }

  private Object route(String method, String path, Map<String, String> q, byte[] body, Headers headers) throws Exception {
    settle();
    String auth = headers.getFirst("Authorization"), token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    JSONObject user = sessions.containsKey(token) ? find("users", sessions.get(token)) : null;
    String id = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), UTF_8);
    if (method.equals("GET")) {
      if (path.equals("/api/state")) return state(user, q.get("cities"));
      if (path.equals("/api/android-notifications")) return o("notifications", notices(need(user)));
      if (path.startsWith("/api/order-delivery/")) return delivery(need(user), id, q);
      if (path.startsWith("/api/digital-inventory/")) return stock(ownProduct(need(user), id));
      if (path.equals("/android/update.json")) return manifest();
      if (path.startsWith("/android/") && path.endsWith(".apk")) return apk(id);
    } else if (method.equals("POST")) {
      if (path.equals("/api/digital-upload")) return upload(need(user), headers.getFirst("X-File-Name"), body);
      JSONObject json;
      try { json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF_8)); } catch (JSONException e) { throw bad("Permintaan tidak valid."); }
      if (path.startsWith("/api/actions/")) return action(id, need(user), json);
      if (path.startsWith("/api/auth/")) return auth(id, token, json);
    }
    throw missing("Halaman");
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
    }
    return values;
  }

  // ------------------------------------------------------------------------------------ state

  private JSONObject state(JSONObject user, String cities) {
    String uid = id(user);
    Set<String> area = null, mine = new HashSet<>(), offered = new HashSet<>();
    if (cities != null) {
      area = new HashSet<>();
      for (String city : cities.split(",")) if (!city.isBlank()) area.add(cityKey(city));
    }
    List<JSONObject> products = new ArrayList<>(), requests = new ArrayList<>(), offers = new ArrayList<>(), orders = new ArrayList<>(),
        conversations = new ArrayList<>(), messages = new ArrayList<>(), people = new ArrayList<>();
    for (JSONObject p : list("products")) {
      String status = s(p, "status");
      if (!status.equals("active") && (!uid.equals(s(p, "seller_id")) || status.equals("deleted"))) continue;
      JSONObject seller = find("users", s(p, "seller_id"));
      JSONObject out = with(pick(p, "id", "seller_id", "kind", "product_type", "title", "description", "price", "original_price", "current_price",
              "minimum_step", "bid_count", "auction_status", "ends_at", "stock", "city", "condition", "handover", "image", "status", "created_at"),
          "seller_name", display(seller), "seller_avatar", s(seller, "avatar_url"), "seller_city", s(seller, "city"), "seller_labels", labels(seller));
      if (!"auction".equals(s(p, "kind"))) with(out, "current_price", p.optLong("price"), "bid_count", 0, "minimum_step", 0);
      // Digital products have no place: the app skips its city check for them, so the filter keeps them too.
      if (area == null || "digital".equals(s(p, "product_type")) || area.contains(cityKey(s(p, "city").isEmpty() ? s(seller, "city") : s(p, "city"))))
        products.add(out);
    }
    for (JSONObject r : list("requests")) if (s(r, "buyer_id").equals(uid)) mine.add(id(r));
    for (JSONObject offer : list("offers"))
      if (!uid.isEmpty() && (s(offer, "seller_id").equals(uid) || mine.contains(s(offer, "request_id")))) {
        offers.add(with(copy(offer), "seller_name", display(find("users", s(offer, "seller_id")))));
        offered.add(s(offer, "request_id"));
      }
    for (JSONObject r : list("requests")) {
      String status = s(r, "status");
      if (status.equals("deleted") || !status.equals("open") && !mine.contains(id(r)) && !offered.contains(id(r))
          || area != null && !area.contains(cityKey(s(r, "buyer_city")))) continue;
      JSONObject buyer = find("users", s(r, "buyer_id"));
      int count = 0;
      for (JSONObject offer : list("offers")) if (s(offer, "request_id").equals(id(r))) count++;
      requests.add(with(copy(r), "offer_count", count, "buyer_name", display(buyer), "buyer_labels", labels(buyer)));
    }
    for (JSONObject order : list("orders")) {
      if (uid.isEmpty() || !uid.equals(s(order, "buyer_id")) && !uid.equals(s(order, "seller_id"))) continue;
      JSONObject out = copy(order), product = find("products", s(order, "product_id"));
      out.remove("items");
      orders.add(with(out, "buyer_name", display(find("users", s(order, "buyer_id"))), "seller_name", display(find("users", s(order, "seller_id"))),
          "product_href", product == null ? null : href(product)));
    }
    for (JSONObject c : list("conversations")) {
      if (uid.isEmpty() || !contains(c.optJSONArray("members"), uid) || contains(c.optJSONArray("hidden"), uid)) continue;
      String other = "";
      for (String member : strings(c.optJSONArray("members"))) if (!member.equals(uid)) other = member;
      JSONObject person = find("users", other);
      conversations.add(o("id", id(c), "subject", s(c, "subject"), "other_id", other, "other_name", display(person),
          "other_avatar", s(person, "avatar_url"), "created_at", s(c, "created_at")));
      for (JSONObject m : list("messages"))
        if (s(m, "conversation_id").equals(id(c)) && s(m, "created_at").compareTo(s(c.optJSONObject("cleared"), uid)) > 0) messages.add(m);
    }
    for (JSONObject u : list("users")) {
      int published = 0, sold = 0;
      for (JSONObject p : list("products")) if (s(p, "seller_id").equals(id(u)) && "active".equals(s(p, "status"))) published++;
      for (JSONObject order : list("orders")) if (s(order, "seller_id").equals(id(u)) && "completed".equals(s(order, "status"))) sold++;
      if (u.optBoolean("verified")) people.add(with(pick(u, "id", "name", "display_name", "username", "city", "bio", "avatar_url", "profile_labels"),
          "followers", u.optInt("followers"), "published_count", published, "sold_count", sold));
    }
    messages.sort(Comparator.comparing(m -> s(m, "created_at")));
    JSONArray favorites = new JSONArray();
    for (JSONObject f : list("favorites")) if (s(f, "user_id").equals(uid)) favorites.put(s(f, "product_id"));
    return o("platform", db.optJSONObject("platform"), "user", user == null ? null : userOut(user), "products", newest(products),
        "requests", newest(requests), "offers", newest(offers), "orders", newest(orders), "conversations", newest(conversations),
        "messages", array(messages), "notifications", user == null ? new JSONArray() : notices(user),
        "wallet", user == null ? o("available", 0, "held", 0, "pending", 0) : user.optJSONObject("wallet"),
        "payments", history("payments", uid), "withdrawals", history("withdrawals", uid), "ledger", history("ledger", uid),
        "favorites", favorites, "people", array(people));
  }

  /** Lower case, trimmed, without a leading "kota " — as SearchArea.Cities sends names and aliases. */
  private static String cityKey(String city) { return city.trim().toLowerCase(Locale.ROOT).replaceFirst("^kota\\s+", ""); }

  private JSONArray history(String section, String uid) {
    List<JSONObject> rows = new ArrayList<>();
    for (JSONObject row : list(section)) if (s(row, "user_id").equals(uid) && !row.optBoolean("hidden")) rows.add(row);
    return newest(rows);
  }

  private JSONArray notices(JSONObject user) {
    List<JSONObject> rows = new ArrayList<>();
    for (JSONObject n : list("notifications")) {
      boolean broadcast = n.optBoolean("broadcast");
      if (broadcast || s(n, "user_id").equals(id(user)))
        rows.add(with(pick(n, "id", "title", "href", "created_at"), "is_broadcast", broadcast,
            "read", broadcast ? contains(n.optJSONArray("read_by"), id(user)) : n.optBoolean("read")));
    }
    return newest(rows);
  }

  private static JSONObject userOut(JSONObject u) {
    return with(pick(u, "id", "email", "name", "display_name", "username", "city", "address", "bio", "avatar_url", "profile_labels", "created_at"),
        "verified", u.optBoolean("verified"));
  }

  private static String display(JSONObject u) { return s(u, "display_name").isEmpty() ? s(u, "name") : s(u, "display_name"); }
  private static JSONArray labels(JSONObject u) { return u == null || u.optJSONArray("profile_labels") == null ? new JSONArray() : u.optJSONArray("profile_labels"); }
  private static String href(JSONObject p) { return ("auction".equals(s(p, "kind")) ? "/lelang/" : "/produk/") + id(p); }

  /** Time-driven changes, run before every request: payments a test marked "paid", expired QRIS, ended auctions. */
  private void settle() {
    String now = now();
    for (JSONObject pay : list("payments")) {
      if ("pending".equals(s(pay, "status")) && !s(pay, "expires_at").isEmpty() && s(pay, "expires_at").compareTo(now) < 0) put(pay, "status", "expired");
      JSONObject user = find("users", s(pay, "user_id"));
      if (!"paid".equals(s(pay, "status")) || user == null) continue;
      put(pay, "status", "confirmed");
      add(user, "available", pay.optLong("amount"));
      ledger(user, pay.optLong("amount"), "Top up QRIS", null);
      notify(id(user), "Top up " + rp(pay.optLong("amount")) + " berhasil.", "/dompet");
    }
    for (JSONObject p : list("products")) {
      if (!"auction".equals(s(p, "kind")) || !"active".equals(s(p, "auction_status")) || s(p, "ends_at").compareTo(now) > 0) continue;
      JSONObject winner = p.optInt("bid_count") == 0 ? null : find("users", s(p, "top_bidder_id"));
      with(p, "auction_status", "ended", "status", winner == null ? "archived" : "sold", "stock", winner == null ? 1 : 0);
      if (winner == null) continue;
      // The winner's held bid becomes the order's held money.
      JSONObject order = newOrder(winner, p, p.optLong("current_price"), "physical".equals(s(p, "product_type")) ? s(p, "handover") : "manual", "");
      if ("digital".equals(s(p, "product_type"))) deliver(order, p);
      notify(id(winner), "Kamu memenangkan lelang " + s(p, "title") + ".", "/transaksi/" + id(order));
      notify(s(p, "seller_id"), "Lelang " + s(p, "title") + " selesai: " + rp(p.optLong("current_price")) + ".", "/transaksi/" + id(order));
    }
  }

  // ------------------------------------------------------------------------------------ delivery, stock, upload, releases

  private Object delivery(JSONObject user, String orderId, Map<String, String> q) {
    JSONObject order = find("orders", orderId), file = null;
    if (order == null || !s(order, "buyer_id").equals(id(user))) throw missing("Transaksi");
    if (!"automatic".equals(s(order, "handover")) || !List.of("shipped", "delivered", "completed", "disputed").contains(s(order, "status")))
      throw new Fail(409, "Produk digital belum tersedia.");
    JSONArray items = new JSONArray();
    for (JSONObject item : objects(order.optJSONArray("items"))) {
      boolean isFile = "file".equals(s(item, "kind"));
      if (isFile && file == null && (!q.containsKey("item") || id(item).equals(q.get("item")))) file = item;
      items.put(pick(item, "id", "kind", isFile ? "filename" : "content"));
    }
    if (!"1".equals(q.get("download"))) return o("order_id", orderId, "items", items);
    if (file == null || !files.containsKey(s(file, "file_id"))) throw new Fail(404, "File tidak tersedia.");
    String name = s(file, "filename"), lower = name.toLowerCase(Locale.ROOT);
    return new Raw(200, lower.endsWith(".pdf") ? "application/pdf" : lower.endsWith(".epub") ? "application/epub+zip" : "application/zip",
        files.get(s(file, "file_id")), name.replaceAll("[\"\\\\\r\n]", "_"));
  }

  /** The seller's digital stock as DigitalStockForm reads it: mode, manual, revision, groups of {id, kind, content, filename}. */
  private JSONObject stock(JSONObject p) {
    if (!"digital".equals(s(p, "product_type"))) throw bad("Produk ini bukan produk digital.");
    JSONObject digital = p.has("digital") ? p.optJSONObject("digital") : o("mode", "shared", "manual", true, "revision", 0);
    JSONArray groups = new JSONArray();
    for (JSONArray group : arrays(digital.optJSONArray("groups"))) {
      JSONArray items = new JSONArray();
      for (JSONObject item : objects(group)) items.put(o("id", id(item), "kind", s(item, "kind"), "content", s(item, "content"), "filename", s(item, "filename")));
      groups.put(items);
    }
    return with(pick(digital, "mode", "manual", "revision"), "groups", groups);
  }

  private Raw upload(JSONObject user, String encodedName, byte[] body) {
    String name = encodedName == null ? "" : URLDecoder.decode(encodedName.replace("+", "%2B"), UTF_8).trim();
    if (name.length() > 200 || !name.toLowerCase(Locale.ROOT).matches("[^/\\\\]+\\.(pdf|epub|zip)")) throw bad("Gunakan file PDF, EPUB, atau ZIP.");
    if (body.length > MAX_UPLOAD) throw new Fail(413, "Berkas digital maksimal 100 MB.");
    if (body.length == 0) throw bad("File kosong.");
    JSONObject file = insert("files", o("owner_id", id(user), "filename", name, "size", body.length));
    files.put(id(file), body);
    return new Raw(201, "application/json", pick(file, "id", "filename", "size").toString().getBytes(UTF_8), null);
  }

  private Object manifest() throws Exception {
    Path best = null;
    int code = 0;
    for (Path path : releaseFiles()) {
      int version = Integer.parseInt(match(path).group(1));
      if (version > code) { best = path; code = version; }
    }
    if (best == null) throw new Fail(404, "Belum ada rilis Android.");
    byte[] apk = Files.readAllBytes(best);
    return o("versionCode", code, "versionName", match(best).group(2), "minimumVersionCode", code, "size", apk.length,
        "sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)), "url", origin() + "/android/quarivik-" + code + ".apk");
  }

  private Raw apk(String name) throws IOException {
    for (Path path : releaseFiles())
      if (name.equals(path.getFileName().toString()) || name.equals("quarivik-" + match(path).group(1) + ".apk"))
        return new Raw(200, "application/vnd.android.package-archive", Files.readAllBytes(path), path.getFileName().toString());
    throw new Fail(404, "File rilis tidak ditemukan.");
  }

  private List<Path> releaseFiles() throws IOException {
    List<Path> found = new ArrayList<>();
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(releases)) { for (Path path : entries) if (match(path).matches()) found.add(path); }
    return found;
  }

  private static Matcher match(Path path) {
    Matcher m = RELEASE.matcher(path.getFileName().toString());
    m.matches();
    return m;
  }

  // ------------------------------------------------------------------------------------ auth

  private JSONObject auth(String type, String token, JSONObject b) {
    JSONObject user;
    switch (type) {
      case "login":
        turnstile(b);
        user = userByEmail(s(b, "email"));
        if (user == null || s(user, "password").isEmpty() || !s(user, "password").equals(s(b, "password"))) throw new Fail(401, "Email atau kata sandi salah.");
        if (!user.optBoolean("verified")) throw new Fail(403, "Verifikasi email sebelum masuk. Periksa kotak masuk atau minta tautan verifikasi baru.");
        return signedIn(user, "Berhasil masuk.");
      case "register": {
        turnstile(b);
        String email = email(b), name = s(b, "name").trim(), password = s(b, "password"), code = String.format("%08d", random.nextInt(100_000_000)), challenge = hex(32);
        if (name.length() < 2 || name.length() > 80) throw bad("Nama harus 2–80 karakter.");
        if (password.length() < 8 || password.getBytes(UTF_8).length > 72) throw bad("Kata sandi minimal 8 karakter dan maksimal 72 byte.");
        JSONObject location = location(b);
        if (userByEmail(email) != null) throw new Fail(409, "Email sudah terdaftar. Silakan masuk.");
        user = with(newUser(email, name, false), "password", password, "registration_location", location);
        challenges.put(challenge, o("user_id", id(user), "code", code, "expires_at", later(15 * 60), "attempts", 0));
        send(email, "Kode verifikasi Quarivik kamu: " + code + " (berlaku 15 menit).");
        return o("ok", true, "verificationChallenge", challenge, "message", "Kode verifikasi dikirim ke " + email + ".");
      }
      case "verification.otp": {
        JSONObject c = live(challenges.get(s(b, "challenge")), "Kode verifikasi kedaluwarsa. Minta tautan verifikasi baru.");
        if (c.optInt("attempts") >= 5) throw new Fail(429, "Terlalu banyak percobaan. Minta tautan verifikasi baru.");
        if (!s(c, "code").equals(s(b, "code").trim())) {
          put(c, "attempts", c.optInt("attempts") + 1);
          throw bad("Kode verifikasi salah.");
        }
        challenges.remove(s(b, "challenge"));
        return signedIn(with(find("users", s(c, "user_id")), "verified", true), "Email terverifikasi.");
      }
      case "forgot": case "verification.send": {
        turnstile(b);
        String email = email(b);
        boolean forgot = type.equals("forgot");
        user = userByEmail(email);
        if (user != null && (forgot || !user.optBoolean("verified")))
          send(email, (forgot ? "Atur ulang kata sandi Quarivik: " + origin() + "/atur-ulang?token=" : "Verifikasi email Quarivik: " + origin() + "/verifikasi?token=") + hex(16));
        return o("ok", true, "message", forgot ? "Jika email terdaftar, tautan atur ulang kata sandi sudah dikirim."
            : "Jika akun belum terverifikasi, tautan verifikasi baru sudah dikirim ke email.");
      }
      case "logout":
        sessions.remove(token);
        return o("ok", true);
      case "android.google-native-start": {
        turnstile(b);
        String ticket = hex(32), nonce = hex(32);
        tickets.put(ticket, o("nonce", nonce, "expires_at", later(10 * 60)));
        return o("clientId", GOOGLE_CLIENT_ID, "ticket", ticket, "nonce", nonce);
      }
      case "android.google-native-finish": {
        JSONObject ticket = live(tickets.remove(s(b, "ticket")), "Sesi masuk Google kedaluwarsa. Coba lagi."), claims = claims(s(b, "id_token"));
        if (!s(claims, "nonce").equals(s(ticket, "nonce"))) throw new Fail(401, "Token Google tidak cocok dengan sesi masuk ini.");
        String email = s(claims, "email").trim().toLowerCase(Locale.ROOT), sub = s(claims, "sub"), registration = hex(32);
        user = userByEmail(email);
        for (JSONObject u : list("users")) if (sub.equals(s(u, "google_sub"))) user = u;
        if (user != null) return signedIn(with(user, "google_sub", sub, "verified", true), "Berhasil masuk dengan Google.");
        registrations.put(registration, with(pick(claims, "name", "sub", "picture"), "email", email, "expires_at", later(30 * 60)));
        return o("ok", false, "registration", registration, "email", email, "name", s(claims, "name"));
      }
      case "android.google-native-register": {
        JSONObject r = live(registrations.get(s(b, "registration")), "Pendaftaran Google kedaluwarsa. Masuk dengan Google lagi."), location = location(b);
        registrations.remove(s(b, "registration"));
        String name = s(r, "name").trim();
        user = userByEmail(s(r, "email"));
        if (user == null) user = with(newUser(s(r, "email"), name.length() >= 2 ? name : s(r, "email").replaceFirst("@.*", ""), true),
            "registration_location", location, "avatar_url", s(r, "picture").startsWith("https://") ? s(r, "picture") : "");
        return signedIn(with(user, "google_sub", s(r, "sub"), "verified", true), "Akun Google berhasil didaftarkan.");
      }
      default: throw new Fail(404, "Tindakan tidak dikenal.");
    }
  }

  private static JSONObject live(JSONObject entry, String expired) {
    if (entry == null || s(entry, "expires_at").compareTo(now()) < 0) throw bad(expired);
    return entry;
  }

  /** When platform.turnstile.required is true, the sign-in calls need a non-empty turnstile_token. */
  private void turnstile(JSONObject b) {
    if (db.optJSONObject("platform").optJSONObject("turnstile").optBoolean("required") && s(b, "turnstile_token").isBlank())
      throw new Fail(403, "Selesaikan verifikasi keamanan terlebih dahulu.");
  }

  private static String email(JSONObject b) {
    String email = s(b, "email").trim().toLowerCase(Locale.ROOT);
    if (email.length() > 200 || !EMAIL.matcher(email).matches()) throw bad("Masukkan alamat email yang valid.");
    return email;
  }

  private static JSONObject location(JSONObject b) {
    JSONObject l = b.optJSONObject("registration_location");
    double lat = l == null ? Double.NaN : l.optDouble("latitude"), lng = l == null ? Double.NaN : l.optDouble("longitude");
    if (!(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180) || !l.optBoolean("consent")) throw bad("Lokasi pendaftaran diperlukan.");
    return o("latitude", lat, "longitude", lng, "accuracy", l.optDouble("accuracy", 0), "capturedAt", l.optLong("capturedAt"));
  }

  /** Reads base64url(header).base64url(payload)[.signature]; the signature is not checked (stand-in). */
  private static JSONObject claims(String token) {
    String[] parts = token.split("\\.", -1);
    JSONObject claims;
    try { claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1].replace("=", "")), UTF_8)); }
    catch (Exception e) { throw new Fail(401, "Token Google tidak valid."); }
    // A Google ID token always has a signature and always carries iss, aud and exp. Here iss is
    // never read, aud and exp are tested only when present, and two parts are enough. Any token
    // whose payload has a non-empty sub and an email-shaped email passes this check; the nonce is
    // compared later, in android.google-native-finish.
    if (parts.length > 3 || s(claims, "sub").isEmpty() || !EMAIL.matcher(s(claims, "email")).matches()
        || claims.has("aud") && !GOOGLE_CLIENT_ID.equals(s(claims, "aud")) || claims.has("exp") && claims.optLong("exp") < Instant.now().getEpochSecond())
      throw new Fail(401, "Token Google tidak valid.");
    return claims;
  }

  private JSONObject newUser(String email, String name, boolean verified) {
    return insert("users", o("email", email, "password", "", "verified", verified, "name", name, "display_name", "", "username", "",
        "city", "", "address", "", "bio", "", "avatar_url", "", "profile_labels", new JSONArray(), "followers", 0, "created_at", now(),
        "wallet", o("available", 0, "held", 0, "pending", 0)));
  }

  private JSONObject signedIn(JSONObject user, String message) { return o("ok", true, "session", session(user), "user", userOut(user), "message", message); }

  private String session(JSONObject user) {
    String token = hex(32);
    sessions.put(token, id(user));
    return token;
  }

  private JSONObject userByEmail(String email) {
    for (JSONObject u : list("users")) if (s(u, "email").equalsIgnoreCase(email.trim())) return u;
    return null;
  }

  private void send(String to, String text) {
    mail.add("[mail] to " + to + ": " + text);
    System.out.println("[mail] to " + to + ": " + text);
  }

  // ------------------------------------------------------------------------------------ actions

  private JSONObject action(String type, JSONObject u, JSONObject b) {
    String uid = id(u), id = s(b, "id");
    switch (type) {
      case "favorite": {
        if (find("products", id) == null) throw missing("Produk");
        JSONArray favorites = db.optJSONArray("favorites");
        for (int i = 0; i < favorites.length(); i++)
          if (s(favorites.optJSONObject(i), "user_id").equals(uid) && s(favorites.optJSONObject(i), "product_id").equals(id)) {
            favorites.remove(i);
            return with(done(id, null, "Dihapus dari favorit."), "favorite", false);
          }
        insert("favorites", o("user_id", uid, "product_id", id));
        return with(done(id, null, "Disimpan ke favorit."), "favorite", true);
      }
      case "bid": return bid(u, b);
      case "checkout": return checkout(u, b);
      case "order.process": case "order.ship": case "order.delivered": case "order.complete": case "order.cancel": return orderStep(type.substring(6), u, b);
      case "conversation.create": {
        String other = s(b, "user_id"), subject = s(b, "subject").trim();
        if (find("users", other) == null) throw missing("Akun");
        if (other.equals(uid)) throw bad("Kamu tidak dapat mengirim pesan ke dirimu sendiri.");
        JSONObject found = null;
        for (JSONObject c : list("conversations"))
          if (contains(c.optJSONArray("members"), uid) && contains(c.optJSONArray("members"), other) && s(c, "subject").equals(subject)) found = c;
        if (found == null) found = insert("conversations", o("members", new JSONArray().put(uid).put(other), "subject", subject,
            "hidden", new JSONArray(), "cleared", new JSONObject()));
        removeString(found.optJSONArray("hidden"), uid);
        return done(id(found), "/pesan/" + id(found), null);
      }
      case "conversation.delete": {
        // Hidden for this account with its history cleared; a new message opens it again.
        JSONObject c = conversation(uid, id);
        put(c.optJSONObject("cleared"), uid, now());
        removeString(c.optJSONArray("hidden"), uid);
        c.optJSONArray("hidden").put(uid);
        return done(id, null, "Percakapan dihapus.");
      }
      case "message.send": {
        JSONObject c = conversation(uid, id);
        String body = s(b, "body").trim();
        if (body.isEmpty() || body.length() > 2000) throw bad("Isi pesan 1–2.000 karakter.");
        JSONObject m = insert("messages", o("conversation_id", id, "sender_id", uid, "body", body));
        put(c, "hidden", new JSONArray());
        for (String member : strings(c.optJSONArray("members"))) if (!member.equals(uid)) notify(member, "Pesan baru dari " + display(u), "/pesan/" + id);
        return done(id(m), "/pesan/" + id, null);
      }
      case "message.delete": {
        JSONArray messages = db.optJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
          if (!id(messages.optJSONObject(i)).equals(id)) continue;
          if (!s(messages.optJSONObject(i), "sender_id").equals(uid)) throw new Fail(403, "Hanya pesanmu sendiri yang dapat dihapus.");
          messages.remove(i);
          return done(id, null, "Pesan dihapus.");
        }
        throw missing("Pesan");
      }
      case "notifications.read": {
        // One notice by id, or all of them without one; broadcasts remember who read them.
        boolean found = false;
        for (JSONObject n : list("notifications")) {
          if (!id.isEmpty() && !id(n).equals(id) || !n.optBoolean("broadcast") && !s(n, "user_id").equals(uid)) continue;
          found = true;
          if (!n.optBoolean("broadcast")) put(n, "read", true);
          else if (!contains(n.optJSONArray("read_by"), uid)) n.optJSONArray("read_by").put(uid);
        }
        if (!id.isEmpty() && !found) throw missing("Notifikasi");
        return done(id, null, null);
      }
      case "payment.create": {
        long amount = b.optLong("amount");
        if (!db.optJSONObject("platform").optBoolean("deposits_enabled")) throw new Fail(403, "Top up sedang tidak tersedia.");
        if (amount < 1_000 || amount > 100_000_000) throw bad("Masukkan Rp1.000 sampai Rp100.000.000.");
        String pid = uuid();
        JSONObject pay = insert("payments", o("id", pid, "user_id", uid, "amount", amount, "status", "pending", "method", "qris",
            "qr_image", Media.qrDataUrl("QRIS-STANDIN|" + pid + "|" + amount), "expires_at", later(15 * 60)));
        return with(done(pid, null, "Pindai QRIS untuk membayar."), "status", "pending", "amount", amount, "qr_image", s(pay, "qr_image"), "expires_at", s(pay, "expires_at"));
      }
      case "payment.refresh": case "payment.cancel": {
        JSONObject pay = find("payments", id);
        if (pay == null || !s(pay, "user_id").equals(uid)) throw missing("Pembayaran");
        String status = s(pay, "status");
        if (type.equals("payment.cancel") && status.equals("confirmed")) throw new Fail(409, "Top up ini sudah dibayar.");
        if (type.equals("payment.cancel") && status.equals("pending")) put(pay, "status", status = "cancelled");
        return with(done(id, null, status.equals("confirmed") ? "Saldo sudah ditambahkan." : status.equals("pending") ? "Pembayaran belum diterima."
            : status.equals("cancelled") ? "Top up dibatalkan." : "Tagihan sudah tidak aktif."), "status", status);
      }
      case "withdrawal.create": return withdraw(u, b);
      case "wallet.history.hide": {
        String section = s(b, "section");
        JSONObject row = List.of("payments", "withdrawals", "ledger").contains(section) ? find(section, id) : null;
        if (row == null || !s(row, "user_id").equals(uid)) throw missing("Riwayat");
        if (section.equals("payments") && "pending".equals(s(row, "status")) || List.of("requested", "processing").contains(s(row, "status")))
          throw bad("Entri yang masih berjalan tidak dapat disembunyikan.");
        put(row, "hidden", true);
        return done(id, null, "Entri disembunyikan dari riwayat.");
      }
      case "profile.update": {
        String username = s(b, "username").trim(), name = s(b, "name").trim();
        if (name.length() < 2 || name.length() > 80) throw bad("Nama lengkap 2–80 karakter.");
        if (!username.isEmpty() && !username.matches("[A-Za-z0-9._]{3,30}")) throw bad("Username 3–30 karakter: huruf, angka, titik, atau garis bawah.");
        for (JSONObject other : list("users"))
          if (!username.isEmpty() && other != u && s(other, "username").equalsIgnoreCase(username)) throw new Fail(409, "Username sudah dipakai.");
        for (String key : new String[] {"username", "name", "display_name", "city", "address", "bio"}) {
          if (s(b, key).trim().length() > 500) throw bad("Isian terlalu panjang.");
          put(u, key, s(b, key).trim());
        }
        return with(done(uid, null, "Profil diperbarui."), "user", userOut(u));
      }
      case "product.create": case "product.update": return saveProduct(u, b, type.equals("product.update"));
      case "product.archive": {
        JSONObject p = ownProduct(u, id);
        if ("auction".equals(s(p, "kind"))) throw bad("Lelang tidak dapat diarsipkan.");
        put(p, "status", b.optBoolean("archived") ? "archived" : "active");
        return done(id, href(p), b.optBoolean("archived") ? "Produk diarsipkan." : "Produk aktif kembali.");
      }
      case "product.delete": {
        JSONObject p = ownProduct(u, id);
        if ("active".equals(s(p, "auction_status")) && p.optInt("bid_count") > 0) throw bad("Lelang yang sudah ditawar tidak dapat dihapus.");
        put(p, "status", "deleted");
        return done(id, null, "Produk dihapus.");
      }
      case "request.create": {
        String title = s(b, "title").trim(), kind = s(b, "product_type");
        long budget = b.optLong("budget");
        Instant ends = instant(s(b, "ends_at"));
        if (title.length() < 4 || title.length() > 120) throw bad("Judul kebutuhan 4–120 karakter.");
        if (budget < 1 || !List.of("physical", "digital", "service", "other").contains(kind)) throw bad("Periksa anggaran dan kategori.");
        if (ends == null || ends.isBefore(Instant.now()) || ends.isAfter(Instant.now().plus(Duration.ofDays(31)))) throw bad("Batas waktu permintaan tidak valid.");
        hold(u, budget, "Saldo tidak cukup untuk menahan anggaran. Top up terlebih dahulu.");
        JSONObject r = insert("requests", o("buyer_id", uid, "buyer_city", s(u, "city"), "product_type", kind, "title", title,
            "description", s(b, "description").trim(), "budget", budget, "status", "open", "ends_at", ends.toString()));
        ledger(u, -budget, "Anggaran permintaan ditahan", r);
        return done(id(r), "/cari/" + id(r), "Permintaan dibuat. Anggaran ditahan.");
      }
      case "request.delete": {
        JSONObject r = find("requests", id);
        if (r == null || !s(r, "buyer_id").equals(uid) || "deleted".equals(s(r, "status"))) throw missing("Permintaan");
        if (!"open".equals(s(r, "status"))) throw bad("Permintaan yang sudah diproses tidak dapat dihapus.");
        put(r, "status", "deleted");
        release(u, r.optLong("budget"));
        ledger(u, r.optLong("budget"), "Anggaran permintaan dikembalikan", r);
        for (JSONObject offer : list("offers"))
          if (s(offer, "request_id").equals(id) && "submitted".equals(s(offer, "status"))) {
            put(offer, "status", "rejected");
            notify(s(offer, "seller_id"), "Permintaan " + s(r, "title") + " dihapus pembeli.", "/cari");
          }
        return done(id, "/cari", "Permintaan dihapus. Anggaran dikembalikan.");
      }
      case "offer.create": {
        JSONObject r = find("requests", id);
        long amount = b.optLong("amount"), days = b.optLong("days");
        if (r == null || !"open".equals(s(r, "status"))) throw new Fail(404, "Permintaan tidak tersedia.");
        if (s(r, "buyer_id").equals(uid)) throw bad("Kamu tidak dapat menawar permintaanmu sendiri.");
        if (amount < 1 || days < 1 || days > 365 || s(b, "description").trim().length() < 10) throw bad("Lengkapi harga, waktu, dan detail penawaran.");
        for (JSONObject offer : list("offers"))
          if (s(offer, "request_id").equals(id) && s(offer, "seller_id").equals(uid) && "submitted".equals(s(offer, "status")))
            throw new Fail(409, "Kamu sudah mengirim penawaran untuk permintaan ini.");
        JSONObject offer = insert("offers", o("request_id", id, "seller_id", uid, "amount", amount, "days", days,
            "description", s(b, "description").trim(), "status", "submitted"));
        notify(s(r, "buyer_id"), "Penawaran baru untuk " + s(r, "title"), "/cari/" + id);
        return done(id(offer), "/cari/" + id, "Penawaran terkirim.");
      }
      case "offer.accept": return acceptOffer(u, b);
      default: throw new Fail(404, "Tindakan tidak dikenal.");
    }
  }

  /** At least the minimum the product screen computes; the new top bid is held, the previous one released. */
  private JSONObject bid(JSONObject u, JSONObject b) {
    JSONObject p = find("products", s(b, "id"));
    if (p == null || !"auction".equals(s(p, "kind")) || !"active".equals(s(p, "status"))) throw missing("Lelang");
    if (!"active".equals(s(p, "auction_status"))) throw bad("Lelang sudah berakhir.");
    if (s(p, "seller_id").equals(id(u))) throw new Fail(403, "Kamu tidak dapat menawar lelangmu sendiri.");
    long current = p.optLong("current_price"), amount = b.optLong("amount"), minimum = current + (p.optInt("bid_count") == 0 ? 0 : p.optLong("minimum_step"));
    if (amount < minimum) throw bad("Tawaran minimal " + rp(minimum) + ".");
    JSONObject previous = p.optInt("bid_count") == 0 ? null : find("users", s(p, "top_bidder_id"));
    if (u.optJSONObject("wallet").optLong("available") + (previous == u ? current : 0) < amount) throw bad("Saldo tidak cukup untuk tawaran ini.");
    if (previous != null) {
      release(previous, current);
      ledger(previous, current, "Tawaran lelang dikembalikan", p);
      if (previous != u) notify(id(previous), "Tawaranmu untuk " + s(p, "title") + " dilampaui.", href(p));
    }
    hold(u, amount, "Saldo tidak cukup untuk tawaran ini.");
    ledger(u, -amount, "Tawaran lelang ditahan", p);
    with(p, "current_price", amount, "bid_count", p.optInt("bid_count") + 1, "top_bidder_id", id(u));
    notify(s(p, "seller_id"), "Tawaran baru " + rp(amount) + " untuk " + s(p, "title"), href(p));
    return done(id(p), href(p), "Tawaranmu " + rp(amount) + " tercatat.");
  }

  private JSONObject checkout(JSONObject u, JSONObject b) {
    JSONObject p = find("products", s(b, "id")), digital = p == null ? null : p.optJSONObject("digital");
    if (p == null || !"active".equals(s(p, "status")) || "auction".equals(s(p, "kind"))) throw new Fail(404, "Produk tidak tersedia.");
    if (s(p, "seller_id").equals(id(u))) throw bad("Kamu tidak dapat membeli produkmu sendiri.");
    boolean automatic = digital != null && !digital.optBoolean("manual");
    if (p.optInt("stock") < 1 || automatic && arrays(digital.optJSONArray("groups")).isEmpty()) throw new Fail(409, "Stok habis.");
    if (b.optLong("expected_total", -1) != p.optLong("price")) throw new Fail(409, "Harga produk berubah. Muat ulang lalu periksa kembali.");
    String handover = "manual", address = "";
    if ("physical".equals(s(p, "product_type"))) {
      handover = s(b, "handover");
      if (!List.of("ship", "cod").contains(handover) || !s(p, "handover").equals("both") && !s(p, "handover").equals(handover))
        throw bad("Cara penyerahan tidak tersedia untuk produk ini.");
      if (handover.equals("ship")) address = s(b, "address").trim();
      if (handover.equals("ship") && (address.length() < 15 || address.length() > 500)) throw bad("Lengkapi alamat pengiriman.");
    }
    hold(u, p.optLong("price"), "Saldo tidak cukup. Top up saldo terlebih dahulu.");
    ledger(u, -p.optLong("price"), "Pembayaran pesanan", p);
    put(p, "stock", p.optInt("stock") - 1);
    JSONObject order = newOrder(u, p, p.optLong("price"), handover, address);
    if (automatic) deliver(order, p);
    notify(s(p, "seller_id"), "Pesanan baru: " + s(p, "title"), "/transaksi/" + id(order));
    return done(id(order), "/transaksi/" + id(order), "Pembayaran berhasil. Dana ditahan sampai pesanan selesai.");
  }

  private JSONObject newOrder(JSONObject buyer, JSONObject p, long amount, String handover, String address) {
    return insert("orders", o("buyer_id", id(buyer), "seller_id", s(p, "seller_id"), "product_id", id(p), "title", s(p, "title"),
        "product_type", s(p, "product_type"), "amount", amount, "status", "funds_held", "handover", handover, "address", address, "tracking", "",
        "confirm_by", null));
  }

  /** Copies the product's stock items into the order (per-unit mode takes one unit away) and hands it over at once. */
  private void deliver(JSONObject order, JSONObject p) {
    JSONObject digital = p.optJSONObject("digital");
    JSONArray groups = digital == null ? null : digital.optJSONArray("groups"), items = new JSONArray();
    if (groups == null || groups.length() == 0) return;
    for (JSONObject item : objects(groups.optJSONArray(0))) items.put(with(copy(item), "id", uuid()));
    if ("individual".equals(s(digital, "mode"))) {
      groups.remove(0);
      put(p, "stock", groups.length());
    }
    with(order, "items", items, "handover", "automatic", "status", "shipped", "confirm_by", later(3 * 24 * 3600));
    notify(s(order, "buyer_id"), "Produk digital siap: " + s(order, "title"), "/transaksi/" + id(order));
  }

  /** Seller: process (funds_held), ship (processing), delivered (physical, shipped). Buyer: complete (shipped/delivered), cancel (funds_held). */
  private JSONObject orderStep(String step, JSONObject u, JSONObject b) {
    JSONObject order = find("orders", s(b, "id"));
    if (order == null || !id(u).equals(s(order, "buyer_id")) && !id(u).equals(s(order, "seller_id"))) throw missing("Transaksi");
    boolean buyerStep = step.equals("complete") || step.equals("cancel"), physical = "physical".equals(s(order, "product_type"));
    if (!id(u).equals(s(order, buyerStep ? "buyer_id" : "seller_id")))
      throw new Fail(403, buyerStep ? "Hanya pembeli yang dapat melakukan ini." : "Hanya penjual yang dapat melakukan ini.");
    String status = s(order, "status"), link = "/transaksi/" + id(order), title = s(order, "title"), next = Map.of("process", "processing",
        "ship", "shipped", "delivered", "delivered", "complete", "completed", "cancel", "cancelled").get(step), notice;
    long amount = order.optLong("amount");
    JSONObject product = find("products", s(order, "product_id")), seller = find("users", s(order, "seller_id"));
    if (!status.equals(Map.of("process", "funds_held", "ship", "processing", "delivered", "shipped", "cancel", "funds_held").getOrDefault(step, status))
        || step.equals("delivered") && !physical || step.equals("complete") && !status.equals("shipped") && !status.equals("delivered"))
      throw new Fail(409, "Status pesanan sudah berubah. Muat ulang transaksi.");
    if (step.equals("ship")) with(order, "tracking", s(b, "tracking").trim(), "confirm_by", later((physical ? 7 : 3) * 24 * 3600));
    if (step.equals("complete")) {
      add(u, "held", -amount);
      add(seller, "available", amount);
      ledger(seller, amount, "Penjualan selesai", product);
    }
    if (step.equals("cancel")) {
      release(u, amount);
      ledger(u, amount, "Pengembalian dana pesanan", product);
      if (product != null && !"auction".equals(s(product, "kind")) && !"individual".equals(s(product.optJSONObject("digital"), "mode")))
        put(product, "stock", product.optInt("stock") + 1);
    }
    notice = Map.of("process", "Pesanan sedang diproses: ", "ship", physical ? "Pesanan dikirim: " : "Pesanan diserahkan: ", "delivered",
        "Pesanan tiba, selesaikan jika sesuai: ", "complete", "Dana diteruskan: ", "cancel", "Pesanan dibatalkan pembeli: ").get(step);
    notify(buyerStep ? id(seller) : s(order, "buyer_id"), notice + title, link);
    with(order, "status", next, "updated_at", now());
    return with(done(id(order), link, notice.replace(": ", ".").replace(", selesaikan jika sesuai", "")), "status", next);
  }

  private JSONObject withdraw(JSONObject u, JSONObject b) {
    long amount = b.optLong("amount");
    String bank = s(b, "bank"), account = s(b, "account_number").trim(), holder = s(b, "account_name").trim();
    boolean ewallet = E_WALLETS.contains(bank);
    if (!db.optJSONObject("platform").optBoolean("withdrawals_enabled")) throw new Fail(403, "Penarikan sedang tidak tersedia.");
    if (amount < 10_000) throw bad("Penarikan minimal Rp10.000.");
    if (!ewallet && !BANKS.contains(bank)) throw bad("Tujuan penarikan tidak dikenal.");
    // The app's own patterns: e-wallets 08/628 and 7–12 digits, banks 6–24 digits.
    if (!account.matches(ewallet ? "(?:08|628)[0-9]{7,12}" : "[0-9]{6,24}")) throw bad("Periksa kembali nomor tujuan.");
    if (holder.isEmpty() || holder.length() > 100) throw bad("Nama pemilik wajib diisi.");
    if (u.optJSONObject("wallet").optLong("available") < amount + FEE) throw bad("Saldo tidak cukup. Penarikan minimal Rp10.000 dan biaya admin Rp5.000.");
    add(u, "available", -(amount + FEE));
    add(u, "pending", amount + FEE);
    JSONObject w = insert("withdrawals", o("user_id", id(u), "amount", amount, "fee", FEE, "status", "requested", "bank", bank,
        "account_number", account, "account_name", holder, "destination", bank + " · " + account + " · " + holder));
    ledger(u, -(amount + FEE), "Penarikan ke " + bank, null);
    return done(id(w), null, "Penarikan " + rp(amount) + " diajukan ke " + bank + ".");
  }

  private JSONObject saveProduct(JSONObject u, JSONObject b, boolean update) {
    JSONObject p = update ? ownProduct(u, s(b, "id")) : new JSONObject(), inventory = null;
    String type = update ? s(p, "product_type") : s(b, "product_type"), sale = s(b, "sale_price").trim();
    boolean auction = !update && "auction".equals(s(b, "kind")), digital = type.equals("digital"), service = type.equals("service");
    String title = s(b, "title").trim(), city = digital ? "" : s(b, "city").trim(), condition = service ? "" : s(b, "condition"),
        handover = type.equals("physical") ? s(b, "handover") : "manual";
    long price = b.optLong("price"), stock = auction ? 1 : b.optLong("stock", -1);
    Object original = null;
    if (update && "auction".equals(s(p, "kind"))) throw bad("Lelang tidak dapat diubah.");
    if (!List.of("physical", "digital", "service").contains(type) || auction && service) throw bad("Jenis produk tidak dikenal.");
    if (title.length() < 4 || title.length() > 120 || price < 1 || stock < (update ? 0 : 1) || stock > 100_000 || !digital && city.length() < 2)
      throw bad("Periksa nama, harga, stok, dan kota.");
    if (!service && !CONDITIONS.contains(condition)) throw bad("Kondisi barang tidak dikenal.");
    if (type.equals("physical") && !List.of("ship", "cod", "both").contains(handover)) throw bad("Cara penyerahan tidak dikenal.");
    if (auction && handover.equals("both")) throw bad("Untuk lelang, pilih kurir atau COD.");
    if (!auction && !sale.isEmpty()) {
      // A discount: the entered price becomes original_price and sale_price the price.
      long salePrice = sale.matches("[0-9]{1,13}") ? Long.parseLong(sale) : -1;
      if (salePrice < 1 || salePrice >= price) throw bad("Harga diskon harus lebih rendah dari harga jual.");
      original = price;
      price = salePrice;
    }
    if (digital) {
      JSONObject sent = b.optJSONObject("digital_inventory"), current = p.optJSONObject("digital");
      if (sent != null && current != null && sent.has("revision") && sent.optInt("revision") != current.optInt("revision"))
        throw new Fail(409, "Stok digital sudah berubah. Muat ulang stok digital lalu simpan lagi.");
      if (sent != null) inventory = inventory(u, sent, current, auction);
      else if (current == null) inventory = o("mode", "shared", "manual", true, "revision", 1, "groups", new JSONArray());
      if (inventory != null && "individual".equals(s(inventory, "mode"))) stock = inventory.optJSONArray("groups").length();
      handover = (inventory != null ? inventory : current).optBoolean("manual") ? "manual" : "automatic";
    }
    if (!update) {
      String image = s(b, "image");
      Instant ends = instant(s(b, "ends_at"));
      if (!image.isEmpty() && (image.length() > 2_900_000 || !image.matches("data:image/(jpeg|png|webp);base64,[A-Za-z0-9+/=]+")))
        throw bad("Pilih foto JPEG, PNG, atau WebP maksimal 2 MB.");
      if (auction && b.optLong("step") < 1) throw bad("Masukkan kenaikan tawaran minimum.");
      if (auction && (ends == null || ends.isBefore(Instant.now().plus(Duration.ofMinutes(30))) || ends.isAfter(Instant.now().plus(Duration.ofDays(8)))))
        throw bad("Durasi lelang tidak valid.");
      with(p, "id", uuid(), "seller_id", id(u), "kind", auction ? "auction" : "direct", "product_type", type, "image", image, "status", "active", "created_at", now());
      if (auction) with(p, "current_price", price, "minimum_step", b.optLong("step"), "bid_count", 0, "auction_status", "active", "ends_at", ends.toString());
      insert("products", p);
    }
    with(p, "title", title, "description", s(b, "description").trim(), "price", price, "original_price", original, "stock", stock, "city", city,
        "condition", condition, "handover", handover, "updated_at", now());
    if (inventory != null) put(p, "digital", inventory);
    return done(id(p), href(p), update ? "Perubahan disimpan." : "Produk berhasil diterbitkan.");
  }

  /** Stored stock from {mode, groups: [[{existing} | {digital_kind: text|link, digital_content} | {digital_kind: file, digital_file_id}]]}. */
  private JSONObject inventory(JSONObject u, JSONObject sent, JSONObject current, boolean auction) {
    boolean individual = "individual".equals(s(sent, "mode"));
    JSONArray groups = sent.optJSONArray("groups"), stored = new JSONArray();
    if (groups == null || groups.length() == 0 || !individual && groups.length() != 1 || groups.length() > 50 || individual && auction)
      throw bad("Lengkapi data digital sebelum menyimpan.");
    Map<String, JSONObject> known = new HashMap<>();
    if (current != null) for (JSONArray group : arrays(current.optJSONArray("groups"))) for (JSONObject item : objects(group)) known.put(id(item), item);
    for (JSONArray group : arrays(groups)) {
      if (group.length() < 1 || group.length() > 5) throw bad("Setiap stok berisi 1–5 data digital.");
      JSONArray items = new JSONArray();
      for (JSONObject item : objects(group)) {
        String kind = s(item, "digital_kind"), content = s(item, "digital_content").trim();
        JSONObject file = find("files", s(item, "digital_file_id"));
        if (!s(item, "existing").isEmpty()) {
          if (!known.containsKey(s(item, "existing"))) throw new Fail(409, "Data digital lama tidak ditemukan. Muat ulang stok digital.");
          items.put(known.get(s(item, "existing")));
        } else if (kind.equals("file")) {
          if (file == null || !s(file, "owner_id").equals(id(u))) throw bad("File digital tidak ditemukan. Unggah ulang.");
          items.put(o("id", uuid(), "kind", "file", "file_id", id(file), "filename", s(file, "filename")));
        } else if ((kind.equals("text") || kind.equals("link")) && !content.isEmpty()) {
          if (kind.equals("link") && !content.matches("https://\\S+")) throw bad("Tautan harus diawali https://.");
          items.put(o("id", uuid(), "kind", kind, "content", content));
        } else throw bad("Lengkapi semua data digital sebelum menyimpan.");
      }
      stored.put(items);
    }
    return o("mode", individual ? "individual" : "shared", "manual", false, "revision", current == null ? 1 : current.optInt("revision") + 1, "groups", stored);
  }

  private JSONObject acceptOffer(JSONObject u, JSONObject b) {
    JSONObject offer = find("offers", s(b, "id")), r = offer == null ? null : find("requests", s(offer, "request_id"));
    if (r == null || !s(r, "buyer_id").equals(id(u))) throw missing("Penawaran");
    if (!"open".equals(s(r, "status")) || !"submitted".equals(s(offer, "status"))) throw new Fail(409, "Penawaran ini sudah tidak dapat diterima.");
    long budget = r.optLong("budget"), amount = offer.optLong("amount");
    // The held budget becomes the order's held money: the difference is held too, or released.
    if (amount > budget) hold(u, amount - budget, "Saldo tidak cukup untuk menutup selisih penawaran.");
    else release(u, budget - amount);
    if (amount != budget) ledger(u, budget - amount, amount > budget ? "Selisih penawaran ditahan" : "Sisa anggaran dikembalikan", r);
    put(r, "status", "matched");
    put(offer, "status", "accepted");
    for (JSONObject other : list("offers"))
      if (other != offer && s(other, "request_id").equals(id(r)) && "submitted".equals(s(other, "status"))) {
        put(other, "status", "rejected");
        notify(s(other, "seller_id"), "Penawaranmu untuk " + s(r, "title") + " tidak dipilih.", "/cari/" + id(r));
      }
    JSONObject order = insert("orders", o("buyer_id", id(u), "seller_id", s(offer, "seller_id"), "product_id", "", "request_id", id(r),
        "title", s(r, "title"), "product_type", s(r, "product_type"), "amount", amount, "status", "funds_held", "handover", "manual",
        "address", "", "tracking", "", "confirm_by", null));
    notify(s(offer, "seller_id"), "Penawaranmu diterima: " + s(r, "title"), "/transaksi/" + id(order));
    return done(id(order), "/transaksi/" + id(order), "Penawaran diterima. Transaksi dimulai.");
  }

  // ------------------------------------------------------------------------------------ money, notices, lookups

  private static void add(JSONObject user, String field, long amount) {
    put(user.optJSONObject("wallet"), field, user.optJSONObject("wallet").optLong(field) + amount);
  }

  private static void hold(JSONObject user, long amount, String message) {
    if (user.optJSONObject("wallet").optLong("available") < amount) throw bad(message);
    add(user, "available", -amount);
    add(user, "held", amount);
  }

  private static void release(JSONObject user, long amount) {
    add(user, "held", -amount);
    add(user, "available", amount);
  }

  /** A change of the available balance, listed in the wallet's Mutasi tab (about: a product or a request, or null). */
  private void ledger(JSONObject user, long amount, String description, JSONObject about) {
    insert("ledger", o("user_id", id(user), "amount", amount, "description", description, "product_title", s(about, "title"),
        "product_href", about == null ? null : about.has("budget") ? "/cari/" + id(about) : href(about)));
  }

  private void notify(String userId, String title, String link) {
    insert("notifications", o("user_id", userId, "title", title, "href", link, "read", false));
  }

  private JSONObject conversation(String uid, String id) {
    JSONObject c = find("conversations", id);
    if (c == null || !contains(c.optJSONArray("members"), uid)) throw missing("Percakapan");
    return c;
  }

  private JSONObject ownProduct(JSONObject u, String id) {
    JSONObject p = find("products", id);
    if (p == null || "deleted".equals(s(p, "status"))) throw missing("Produk");
    if (!s(p, "seller_id").equals(id(u))) throw new Fail(403, "Produk ini bukan milikmu.");
    return p;
  }

  private static JSONObject need(JSONObject user) {
    if (user == null) throw new Fail(401, "Masuk dengan akun Quarivik terlebih dahulu.");
    return user;
  }

  private static Fail bad(String message) { return new Fail(400, message); }
  private static Fail missing(String what) { return new Fail(404, what + " tidak ditemukan."); }
  /** An action's answer; null values are left out (Android's optString would read JSON null as "null"). */
  private static JSONObject done(String id, String link, String message) {
    JSONObject out = o("ok", true, "id", id);
    if (link != null) put(out, "href", link);
    if (message != null) put(out, "message", message);
    return out;
  }

  JSONObject find(String collection, String id) {
    for (JSONObject item : list(collection)) if (id(item).equals(id)) return item;
    return null;
  }

  /** The objects of db[collection] (the array is created when missing). */
  List<JSONObject> list(String collection) {
    if (db.optJSONArray(collection) == null) put(db, collection, new JSONArray());
    return objects(db.optJSONArray(collection));
  }

  /** Appends item to db[collection], giving it an id and created_at when it has none. */
  private JSONObject insert(String collection, JSONObject item) {
    list(collection);
    if (!item.has("id")) put(item, "id", uuid());
    if (!item.has("created_at")) put(item, "created_at", now());
    db.optJSONArray(collection).put(item);
    return item;
  }

  // ------------------------------------------------------------------------------------ JSON and small helpers
  // Android's org.json: JSONException is checked, put(key, null) removes a key, optString gives "null" for JSON null.

  static JSONObject o(Object... pairs) { return with(new JSONObject(), pairs); }

  static JSONObject with(JSONObject object, Object... pairs) {
    for (int i = 0; i < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
    return object;
  }

  static JSONObject pick(JSONObject from, String... keys) {
    JSONObject out = new JSONObject();
    for (String key : keys) put(out, key, from.opt(key));
    return out;
  }

  static void put(JSONObject object, String key, Object value) {
    try { object.put(key, value == null ? JSONObject.NULL : value); } catch (JSONException e) { throw new IllegalStateException(e); }
  }

  /** The string at key; "" when the object or the value is missing or null. */
  static String s(JSONObject object, String key) { return object == null || object.isNull(key) ? "" : object.optString(key); }
  static String id(JSONObject object) { return s(object, "id"); }

  static JSONObject copy(JSONObject object) {
    try { return new JSONObject(object.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
  }

  static List<JSONObject> objects(JSONArray array) {
    List<JSONObject> items = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) items.add(array.optJSONObject(i));
    return items;
  }

  static List<JSONArray> arrays(JSONArray array) {
    List<JSONArray> items = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONArray(i) != null) items.add(array.optJSONArray(i));
    return items;
  }

  static List<String> strings(JSONArray array) {
    List<String> items = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) items.add(array.optString(i));
    return items;
  }

  static boolean contains(JSONArray array, String value) { return strings(array).contains(value); }

  static void removeString(JSONArray array, String value) {
    for (int i = array.length() - 1; i >= 0; i--) if (value.equals(array.optString(i))) array.remove(i);
  }

  static List<String> keys(JSONObject object) {
    List<String> names = new ArrayList<>();
    for (Iterator<String> it = object.keys(); it.hasNext(); ) names.add(it.next());
    return names;
  }

  static JSONArray array(List<JSONObject> items) {
    JSONArray array = new JSONArray();
    for (JSONObject item : items) array.put(item);
    return array;
  }

  static JSONArray newest(List<JSONObject> items) {
    items.sort(Comparator.comparing((JSONObject item) -> s(item, "created_at")).reversed());
    return array(items);
  }

  /** Replaces seed strings "now", "now+3d", "now-90m", "now-2h" with ISO-8601 instants. */
  private static void relative(Object node) {
    if (node instanceof JSONObject object) for (String key : keys(object)) {
      Matcher m = object.opt(key) instanceof String text ? SHIFT.matcher(text) : null;
      if (m == null || !m.matches()) relative(object.opt(key));
      else put(object, key, m.group(1) == null ? now() : Instant.now().plus(Long.parseLong(m.group(1)),
          m.group(2).equals("m") ? ChronoUnit.MINUTES : m.group(2).equals("h") ? ChronoUnit.HOURS : ChronoUnit.DAYS).toString());
    }
    else if (node instanceof JSONArray array) for (int i = 0; i < array.length(); i++) relative(array.opt(i));
  }

  static String now() { return Instant.now().toString(); }
  static String later(long seconds) { return Instant.now().plusSeconds(seconds).toString(); }
  static String uuid() { return UUID.randomUUID().toString(); }

  static Instant instant(String value) {
    try { return Instant.parse(value); } catch (Exception e) { return null; }
  }

  private String hex(int bytes) {
    byte[] data = new byte[bytes];
    random.nextBytes(data);
    return hex(data);
  }

  static String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    for (byte value : data) out.append(String.format("%02x", value));
    return out.toString();
  }

  static String rp(long amount) { return "Rp" + NumberFormat.getIntegerInstance(Locale.forLanguageTag("id-ID")).format(amount); }
}
