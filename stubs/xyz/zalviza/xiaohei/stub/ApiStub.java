/*
 * Stand-in for the app's HTTP API server, which can't be had here: a small working replacement
 * that keeps profiles, chat messages and support threads in memory, answering on loopback only
 * what the app calls. The release record for the update check is read, at each request, from a
 * JSON file that whoever runs the stub writes: {"version": "1.2.0", "versionCode": 4, "notes": ""}.
 * Errors answer with a 4xx status and {"error": "…"}. The tests start it in-process; by hand:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=xyz.zalviza.xiaohei.stub.ApiStub -Dexec.args="8790 release.json"
 */
package xyz.zalviza.xiaohei.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStub {
    private static final String CODE_LETTERS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final int PAGE = 50;

    private final HttpServer server;
    private final Path release;
    private final SecureRandom random = new SecureRandom();
    /** Profiles {code, name}, by token and by code. */
    private final Map<String, JSONObject> byToken = new HashMap<>();
    private final Map<String, JSONObject> byCode = new HashMap<>();
    /** Chat messages in id order, and each profile's support thread in id order. */
    private final List<JSONObject> chat = new ArrayList<>();
    private final Map<String, List<JSONObject>> support = new HashMap<>();
    /** A stored message by sender code, endpoint and clientId, so a retried send is not stored twice. */
    private final Map<String, JSONObject> sent = new HashMap<>();
    private long lastId;

    /** Listens on 127.0.0.1 at the port, 0 for any free one. */
    public ApiStub(int port, Path release) throws IOException {
        this.release = release;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiStub stub = new ApiStub(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "release.json"));
        System.out.println("API stand-in at " + stub.address() + "; start the app with -Dxiaohei.api=" + stub.address());
    }

    /** A refused request: its status and the Chinese text the app shows. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), exchange);
        } catch (Refusal refused) {
            status = refused.status;
            answer = error(refused.getMessage());
        } catch (JSONException | NumberFormatException malformed) {
            status = 400;
            answer = error("请求格式不正确。");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject route(String route, HttpExchange exchange) throws IOException, Refusal, JSONException {
        switch (route) {
            case "POST /api/mobile/chat/register": return register(body(exchange));
            case "GET /api/mobile/chat/inbox": {
                JSONObject profile = profile(exchange);
                String code = profile.getString("code");
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject message : chat) {
                    if (code.equals(message.getString("from")) || code.equals(message.getString("to"))) mine.add(message);
                }
                return page(mine, after(exchange)).put("profile", profile);
            }
            case "POST /api/mobile/chat/send": return sendChat(profile(exchange), body(exchange));
            case "GET /api/mobile/support/messages":
                return page(support.getOrDefault(profile(exchange).getString("code"), new ArrayList<>()), after(exchange));
            case "POST /api/mobile/support/send": {
                JSONObject profile = profile(exchange);
                JSONObject body = body(exchange);
                String code = profile.getString("code");
                return new JSONObject().put("message", store("support", code, body, () -> {
                    JSONObject message = message(code, body.getString("text").trim());
                    support.computeIfAbsent(code, any -> new ArrayList<>()).add(message);
                    return message;
                }));
            }
            case "GET /api/mobile/android/latest.json": {
                JSONObject record;
                try {
                    record = new JSONObject(new String(Files.readAllBytes(release), StandardCharsets.UTF_8));
                } catch (NoSuchFileException none) {
                    throw new Refusal(404, "还没有发布安卓版。");
                }
                return record.put("downloadUrl", "/download/android/" + record.getString("version"));
            }
            default: throw new Refusal(404, "没有这个接口。");
        }
    }

    private JSONObject register(JSONObject body) throws Refusal, JSONException {
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw new Refusal(400, "请输入昵称。");
        String code;
        do {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 10; i++) letters.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            code = letters.toString();
        } while (byCode.containsKey(code));
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        StringBuilder token = new StringBuilder();
        for (byte b : secret) token.append(String.format("%02x", b));
        JSONObject profile = new JSONObject().put("code", code).put("name", name);
        byCode.put(code, profile);
        byToken.put(token.toString(), profile);
        return new JSONObject().put("token", token.toString()).put("profile", profile);
    }

    private JSONObject sendChat(JSONObject profile, JSONObject body) throws Refusal, JSONException {
        String code = profile.getString("code");
        JSONObject peer = byCode.get(body.optString("to"));
        if (peer == null) throw new Refusal(404, "找不到这个聊天号码。");
        return new JSONObject().put("message", store("chat", code, body, () -> {
            JSONObject message = message(code, body.getString("text").trim())
                    .put("fromName", profile.getString("name"))
                    .put("to", peer.getString("code"))
                    .put("toName", peer.getString("name"));
            chat.add(message);
            return message;
        }));
    }

    private interface Maker {
        JSONObject make() throws JSONException;
    }

    /** Refuses an empty text; gives back the message already stored under this sender's clientId. */
    private JSONObject store(String kind, String code, JSONObject body, Maker maker) throws Refusal, JSONException {
        if (body.optString("text").trim().isEmpty()) throw new Refusal(400, "消息不能为空。");
        String key = kind + "/" + code + "/" + body.optString("clientId");
        JSONObject known = sent.get(key);
        if (known != null) return known;
        JSONObject message = maker.make();
        if (!body.optString("clientId").isEmpty()) sent.put(key, message);
        return message;
    }

    private JSONObject message(String from, String text) throws JSONException {
        return new JSONObject().put("id", ++lastId).put("from", from).put("text", text)
                .put("createdAt", System.currentTimeMillis());
    }

    private static JSONObject page(List<JSONObject> messages, long after) throws JSONException {
        JSONArray items = new JSONArray();
        boolean more = false;
        for (JSONObject message : messages) {
            if (message.getLong("id") <= after) continue;
            if (items.length() == PAGE) {
                more = true;
                break;
            }
            items.put(message);
        }
        return new JSONObject().put("messages", items).put("hasMore", more);
    }

    private JSONObject profile(HttpExchange exchange) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject profile = header == null || !header.startsWith("Bearer ") ? null : byToken.get(header.substring(7));
        if (profile == null) throw new Refusal(401, "聊天凭证无效，请重新创建聊天号码。");
        return profile;
    }

    private static long after(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) if (pair.startsWith("after=")) return Long.parseLong(pair.substring(6));
        }
        return 0;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject error(String text) {
        try {
            return new JSONObject().put("error", text);
        } catch (JSONException never) {
            throw new IllegalStateException(never);
        }
    }
}
