/*
 * STAND-IN for the SpeedFix account and update server; the real service is not available here.
 * Run: java stubs/AccountServer.java [--port 18931] [--user login:password]... [--server Name=host:port]...
 *      [--update channel=versionCode,version,installerFile]... [--geo stubs/geo] [--reports quality-reports.jsonl]
 * On 127.0.0.1 only it serves: login by password or by a one-time link token, the server list of a
 * session, the caller's IP, update manifests and installers, the geo files and the quality reports intake.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AccountServer {
    static final Map<String, String> users = new ConcurrentHashMap<>();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static final Set<String> linkTokens = ConcurrentHashMap.newKeySet();
    static final List<String[]> servers = new ArrayList<>();
    static final Map<String, String[]> updates = new HashMap<>();
    static final String[] GEO_FILES = {"geosite.txt", "geoip.txt"};
    static Path geo = Path.of("stubs", "geo");
    static Path reports = Path.of("quality-reports.jsonl");

    public static void main(String[] args) throws IOException {
        int port = 18931;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--user" -> users.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1));
                case "--server" -> {
                    String[] nv = v.split("=", 2);
                    int colon = nv[1].lastIndexOf(':');
                    servers.add(new String[] {nv[0], nv[1].substring(0, colon), nv[1].substring(colon + 1)});
                }
                case "--update" -> {
                    String[] cv = v.split("=", 2);
                    updates.put(cv[0], cv[1].split(",", 3));
                }
                case "--geo" -> geo = Path.of(v);
                case "--reports" -> reports = Path.of(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (users.isEmpty()) users.put("demo", "demo");
        // without --server the one server is this stand-in itself, so it answers
        if (servers.isEmpty()) servers.add(new String[] {"Локальный", "127.0.0.1", String.valueOf(port)});
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", AccountServer::handle);
        http.start();
        System.out.println("account server stand-in on http://127.0.0.1:" + port + ", users " + users.keySet());
        System.out.println("one-time login link: speedfix://login?token=" + newLinkToken());
    }

    static String newLinkToken() {
        String token = UUID.randomUUID().toString();
        linkTokens.add(token);
        return token;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            boolean session = auth.startsWith("Bearer ") && sessions.contains(auth.substring(7));
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String[] parts = path.split("/");
            switch (path) {
                case "/api/login" -> {
                    if (passwordMatches(form)) newSession(ex);
                    else reply(ex, 401, "Неверный логин или пароль");
                }
                case "/api/link" -> {
                    if (passwordMatches(form)) reply(ex, 200, newLinkToken());
                    else reply(ex, 401, "Неверный логин или пароль");
                }
                case "/api/login/link" -> {
                    if (linkTokens.remove(form.getOrDefault("token", ""))) newSession(ex);
                    else reply(ex, 401, "Ссылка входа недействительна или уже использована");
                }
                case "/api/servers" -> {
                    if (!session) {
                        reply(ex, 401, "Сессия истекла, войдите снова");
                        return;
                    }
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < servers.size(); i++) {
                        String[] s = servers.get(i);
                        list.add("{\"id\":\"s" + (i + 1) + "\",\"name\":" + quote(s[0]) + ",\"host\":" + quote(s[1]) + ",\"port\":" + s[2] + "}");
                    }
                    reply(ex, 200, "[" + String.join(",", list) + "]");
                }
                case "/api/ip" -> reply(ex, 200, ex.getRemoteAddress().getAddress().getHostAddress());
                case "/api/quality" -> {
                    if (!session) {
                        reply(ex, 401, "Сессия истекла, войдите снова");
                        return;
                    }
                    Files.writeString(reports, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    reply(ex, 200, "stored " + body.length() + " bytes");
                }
                case "/geo/version" -> {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    for (String name : GEO_FILES) digest.update(Files.readAllBytes(geo.resolve(name)));
                    reply(ex, 200, HexFormat.of().formatHex(digest.digest()).substring(0, 12));
                }
                default -> {
                    if (parts.length == 3 && parts[1].equals("geo") && List.of(GEO_FILES).contains(parts[2])) {
                        send(ex, 200, Files.readAllBytes(geo.resolve(parts[2])));
                    } else if (parts.length >= 3 && parts[1].equals("update") && updates.containsKey(parts[2])) {
                        String[] u = updates.get(parts[2]);
                        if (parts.length == 3) {
                            String url = base + "/update/" + parts[2] + "/SpeedFix-" + u[1] + ".exe";
                            reply(ex, 200, "{\"versionCode\":" + u[0] + ",\"version\":" + quote(u[1]) + ",\"url\":" + quote(url) + "}");
                        } else {
                            send(ex, 200, Files.readAllBytes(Path.of(u[2])));
                        }
                    } else {
                        reply(ex, 404, "not found: " + path);
                    }
                }
            }
        } catch (Exception e) {
            reply(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    static boolean passwordMatches(Map<String, String> form) {
        String password = users.get(form.getOrDefault("login", ""));
        return password != null && password.equals(form.get("password"));
    }

    static void newSession(HttpExchange ex) throws IOException {
        String id = UUID.randomUUID().toString();
        sessions.add(id);
        reply(ex, 200, "{\"sessionId\":\"" + id + "\"}");
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
