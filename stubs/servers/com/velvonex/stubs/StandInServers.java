// Stand-in for the servers that the app calls and that can't be reached here: the speed-test nodes
// (eu-node.example, ru-node.example), the IP echo (api4.ipify.org), the geolocation services
// (ip-api.com, ipwho.is), the Ookla server list (www.speedtest.net) and its test servers (port
// 8080), and the update manifests and APK (updates-one.example, updates-two.example). One process
// serves them all on ports 80, 443 and 8080 and tells them apart by the Host header; the hosts file
// in stubs/ points their names at this machine. Every answer is computed from the request and the
// data files in stubs/data.
//
// Settings (system properties, read on each request):
//   stubs.data      the data folder (default stubs/data)
//   stubs.updates   the folder of update manifests (<host>.json) and APKs (default <stubs.data>/updates)
//   stubs.cooldown  seconds a caller waits after a completed test on a node (default 60)
package com.velvonex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
  private static final Gson GSON = new Gson();
  private static final Random RANDOM = new Random();
  private static final int NODE_DOWNLOAD_BYTES = 2 * 1024 * 1024;
  /** Time of each caller's last completed test, by node host and caller address. */
  private static final Map<String, Long> COMPLETED = new ConcurrentHashMap<>();

  private StandInServers() {}

  /** Starts the servers once per JVM, whichever class loader asks. */
  public static synchronized void start() throws Exception {
    if (System.getProperty("stubs.running") != null) {
      return;
    }
    for (int port : new int[] {80, 8080}) {
      HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
      serve(http);
    }
    HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    serve(https);
    System.setProperty("stubs.running", "true");
  }

  private static void serve(HttpServer server) {
    server.createContext("/", StandInServers::handle);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stand-in");
      t.setDaemon(true);
      return t;
    }));
    server.start();
  }

  private static SSLContext sslContext() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  private static void handle(HttpExchange ex) throws IOException {
    try {
      String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
      String path = ex.getRequestURI().getPath();
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      if (ex.getLocalAddress().getPort() == 8080) {
        ookla(ex, path);
      } else if (host.equals("eu-node.example") || host.equals("ru-node.example")) {
        node(ex, host, query.getOrDefault("action", ""));
      } else if (host.equals("api4.ipify.org")) {
        String ip = caller(ex);
        // This stub returns whatever address the caller came from, IPv6 included, while the real
        // api4.ipify.org answers only over IPv4.
        reply(ex, 200, "json".equals(query.get("format")) ? json("ip", ip) : ip);
      } else if (host.equals("ip-api.com")) {
        ipApi(ex, path, query);
      } else if (host.equals("ipwho.is")) {
        ipWho(ex, path, query);
      } else if (host.equals("www.speedtest.net") && path.equals("/api/js/servers")) {
        // This stub sends the same list whatever the query or caller, while speedtest.net picks
        // servers near the caller.
        reply(ex, 200, Files.readString(data().resolve("ookla-servers.json")));
      } else if (host.startsWith("updates-")) {
        updates(ex, host, path);
      } else {
        reply(ex, 404, "not found");
      }
    } catch (Exception e) {
      reply(ex, 500, String.valueOf(e));
    } finally {
      ex.close();
    }
  }

  private static void node(HttpExchange ex, String host, String action) throws IOException {
    String key = host + " " + caller(ex);
    switch (action) {
      case "ip":
        reply(ex, 200, json("ip", caller(ex)));
        break;
      case "ping":
        reply(ex, 200, "pong");
        break;
      case "download":
        sendRandom(ex, NODE_DOWNLOAD_BYTES);
        break;
      case "upload":
        reply(ex, 200, json("received", String.valueOf(drain(ex))));
        break;
      case "complete":
        COMPLETED.put(key, System.currentTimeMillis());
        reply(ex, 200, json("status", "ok"));
        break;
      case "check_cooldown":
        long cooldown = Long.getLong("stubs.cooldown", 60);
        Long last = COMPLETED.get(key);
        long left = last == null ? 0 : Math.max(0, cooldown - (System.currentTimeMillis() - last) / 1000);
        JsonObject body = new JsonObject();
        body.addProperty("cooldown", left);
        reply(ex, 200, body.toString());
        break;
      default:
        reply(ex, 400, json("error", "unknown action"));
    }
  }

  private static void ookla(HttpExchange ex, String path) throws IOException {
    // This stub accepts any WxH and sends random bytes of W*H/4 as octet-stream, so
    // random500x500.jpg gives 62500 bytes. Real Ookla servers hold a fixed set of JPEG files.
    java.util.regex.Matcher image = java.util.regex.Pattern
        .compile("/speedtest/random(\\d+)x(\\d+)\\.jpg").matcher(path);
    if (path.equals("/speedtest/latency.txt")) {
      reply(ex, 200, "test=test");
    } else if (image.matches()) {
      // A larger picture is more bytes, as on a real test server.
      sendRandom(ex, Integer.parseInt(image.group(1)) * Integer.parseInt(image.group(2)) / 4);
    } else if (path.equals("/speedtest/upload.php") && ex.getRequestMethod().equals("POST")) {
      reply(ex, 200, "size=" + drain(ex));
    } else {
      reply(ex, 404, "not found");
    }
  }

  /** ip-api.com: /json/<ip> or /json/ for the caller's own address. */
  private static void ipApi(HttpExchange ex, String path, Map<String, String> query) throws IOException {
    String ip = path.startsWith("/json/") && path.length() > 6 ? path.substring(6) : caller(ex);
    JsonObject entry = geo(ip);
    JsonObject out = new JsonObject();
    if (entry == null) {
      // A failed lookup here gives only status and query, without the message field ip-api.com
      // adds.
      out.addProperty("status", "fail");
    } else {
      // Any lang other than ru gives English, while ip-api.com also serves several other
      // languages.
      JsonObject names = names(entry, query.get("lang"));
      out.addProperty("status", "success");
      // Only these fields are sent; ip-api.com also sends region, zip, lat, lon, timezone, org and
      // as.
      out.addProperty("country", names.get("country").getAsString());
      out.addProperty("countryCode", entry.get("countryCode").getAsString());
      out.addProperty("regionName", names.get("region").getAsString());
      out.addProperty("city", names.get("city").getAsString());
      out.addProperty("isp", entry.get("isp").getAsString());
    }
    out.addProperty("query", ip);
    reply(ex, 200, out.toString());
  }

  /** ipwho.is: /<ip> or / for the caller's own address. */
  private static void ipWho(HttpExchange ex, String path, Map<String, String> query) throws IOException {
    String ip = path.length() > 1 ? path.substring(1) : caller(ex);
    JsonObject entry = geo(ip);
    JsonObject out = new JsonObject();
    out.addProperty("ip", ip);
    // A failure here carries no message field, and a success lacks most fields ipwho.is sends,
    // such as latitude, flag and the rest of connection.
    out.addProperty("success", entry != null);
    if (entry != null) {
      JsonObject names = names(entry, query.get("lang"));
      out.addProperty("country", names.get("country").getAsString());
      out.addProperty("country_code", entry.get("countryCode").getAsString());
      out.addProperty("region", names.get("region").getAsString());
      out.addProperty("city", names.get("city").getAsString());
      JsonObject connection = new JsonObject();
      connection.addProperty("isp", entry.get("isp").getAsString());
      out.add("connection", connection);
    }
    reply(ex, 200, out.toString());
  }

  /** The manifest from <stubs.updates>/<host>.json with the SHA-256 of the APK it names, or the APK. */
  private static void updates(HttpExchange ex, String host, String path) throws Exception {
    Path dir = Paths.get(System.getProperty("stubs.updates", data().resolve("updates").toString()));
    Path manifestFile = dir.resolve(host + ".json");
    boolean manifestPath = path.equals("/apk/version.json") || path.equals("/cinema_apk/speedtest/version.json");
    if (manifestPath && Files.isRegularFile(manifestFile)) {
      JsonObject manifest = GSON.fromJson(Files.readString(manifestFile), JsonObject.class);
      String apkUrl = manifest.has("apkUrl") ? manifest.get("apkUrl").getAsString() : manifest.get("apk_url").getAsString();
      byte[] apk = Files.readAllBytes(dir.resolve(apkUrl.substring(apkUrl.lastIndexOf('/') + 1)));
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
        hex.append(String.format("%02x", b));
      }
      manifest.addProperty("sha256", hex.toString());
      reply(ex, 200, manifest.toString());
    } else if (!manifestPath && path.endsWith(".apk") && Files.isRegularFile(dir.resolve(Paths.get(path).getFileName()))) {
      byte[] apk = Files.readAllBytes(dir.resolve(Paths.get(path).getFileName()));
      ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
      ex.sendResponseHeaders(200, apk.length);
      ex.getResponseBody().write(apk);
    } else {
      reply(ex, 404, "not found");
    }
  }

  private static Path data() {
    return Paths.get(System.getProperty("stubs.data", "stubs/data"));
  }

  private static JsonObject geo(String ip) throws IOException {
    JsonObject table = GSON.fromJson(Files.readString(data().resolve("geo.json")), JsonObject.class);
    return table.has(ip) ? table.getAsJsonObject(ip) : null;
  }

  private static JsonObject names(JsonObject entry, String lang) {
    return entry.getAsJsonObject("ru".equals(lang) ? "ru" : "en");
  }

  /** The caller's address as this server sees it, IPv6 in its short form (::1). */
  private static String caller(HttpExchange ex) {
    InetAddress address = ex.getRemoteAddress().getAddress();
    String text = address.getHostAddress().replaceFirst("%.*$", "");
    return address instanceof Inet6Address ? text.replaceFirst("(^|:)(0(:|$)){2,}", "::") : text;
  }

  private static long drain(HttpExchange ex) throws IOException {
    long total = 0;
    byte[] buffer = new byte[65536];
    try (InputStream in = ex.getRequestBody()) {
      for (int n; (n = in.read(buffer)) != -1; ) {
        total += n;
      }
    }
    return total;
  }

  private static void sendRandom(HttpExchange ex, int size) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, size);
    byte[] chunk = new byte[65536];
    try (OutputStream out = ex.getResponseBody()) {
      for (int sent = 0; sent < size; sent += chunk.length) {
        RANDOM.nextBytes(chunk);
        out.write(chunk, 0, Math.min(chunk.length, size - sent));
      }
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return out;
  }

  private static String json(String key, String value) {
    JsonObject out = new JsonObject();
    out.addProperty(key, value);
    return out.toString();
  }

  private static void reply(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
        ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
