// Stand-in for the speech SDK's outside HTTP services, which can't be had: the online wake-word check
// (POST /wakeup/m/v1/wakeup), the wake-word upload (POST /uc/m/v2/upload), the NLU exit-dialogue
// request (GET /trafficRouter/nlu), device activation (POST /rest/v2/device/activate) and the audio
// data link (GET /data-link/rest/v1/link/get_data_link). It knows one app key and secret (given at
// start) and checks each request's signature as the SDK computes it; a bad one gets HTTP 403 (the
// activation answers returnCode dc_0001 instead, and dc_0002 for a timestamp more than 5 minutes off).
// Audio follows the recognizer stand-ins' rule: zero bytes are silence, the other bytes, concatenated,
// are the UTF-8 text said. The wake-word check scores 100 * word length / heard text length when the
// heard text holds the word, else 0. Activation is a licence server: a signed request is always
// refused (dc_0003, not activated), and no token is handed out. Every request answered is kept in
// requests (path, signed, and what it carried).
package speechserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class SpeechServer {
    private static final Gson GSON = new Gson();
    public final int port;
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final String appKey, secret;
    private final HttpServer server;

    public SpeechServer(String appKey, String secret) throws IOException {
        this.appKey = appKey;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        port = server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
            }
            Map<String, String> rec = new LinkedHashMap<>();
            rec.put("path", path);
            Object answer;
            if (path.equals("/wakeup/m/v1/wakeup")) answer = wakeUpCheck(ex, body, rec);
            else if (path.equals("/uc/m/v2/upload")) answer = upload(ex, body, rec);
            else if (path.equals("/trafficRouter/nlu")) answer = nlu(query(ex.getRequestURI().getRawQuery()), rec);
            else if (path.equals("/rest/v2/device/activate")) answer = activate(query(new String(body, StandardCharsets.UTF_8)), rec);
            else if (path.equals("/data-link/rest/v1/link/get_data_link")) answer = dataLink(query(ex.getRequestURI().getRawQuery()), rec);
            else answer = null;
            boolean refused = answer == null || "false".equals(rec.get("signed")) && !path.startsWith("/rest/");
            byte[] out = (refused ? "{\"returnCode\":\"forbidden\"}" : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : refused ? 403 : 200, out.length);
            ex.getResponseBody().write(out);
            requests.add(rec);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Object wakeUpCheck(HttpExchange ex, byte[] pcm, Map<String, String> rec) throws Exception {
        String[] names = {"appkey", "udid", "userid", "audiocodec", "wakeupword", "timestamp", "score"};
        List<String> values = new ArrayList<>();
        for (String n : names) values.add(header(ex, n));
        Collections.sort(values);
        String word = URLDecoder.decode(header(ex, "wakeupword"), "UTF-8"), text = heard(pcm);
        boolean signed = appKey.equals(header(ex, "appkey")) && sha1(String.join("", values)).equals(header(ex, "signature"));
        float score = !word.isEmpty() && text.contains(word) ? 100f * word.length() / text.length() : 0;
        rec.put("signed", String.valueOf(signed));
        rec.put("word", word);
        rec.put("text", text);
        Map<String, Object> ret = new HashMap<>();
        ret.put("score", String.valueOf(score));
        ret.put("wakeUpWord", word);
        ret.put("wakeUp", score > 0);
        Map<String, Object> answer = new HashMap<>();
        answer.put("returnCode", "wk_0000");
        answer.put("ret", ret);
        return answer;
    }

    private Object upload(HttpExchange ex, byte[] pcm, Map<String, String> rec) throws Exception {
        String word = URLDecoder.decode(header(ex, "WakeupWord"), "UTF-8");
        String origin = header(ex, "K") + header(ex, "UI") + word + header(ex, "AC") + secret + header(ex, "Score");
        rec.put("signed", String.valueOf(appKey.equals(header(ex, "K")) && sha1(origin).equals(header(ex, "Signature"))));
        rec.put("word", word);
        rec.put("text", heard(pcm));
        rec.put("engineVersion", header(ex, "EngineVersion"));
        return Collections.singletonMap("returnCode", "uc_0000");
    }

    private Object nlu(Map<String, String> q, Map<String, String> rec) throws Exception {
        StringBuilder sb = new StringBuilder(secret).append('&');
        for (Map.Entry<String, String> e : new TreeMap<>(q).entrySet()) {
            if (!e.getKey().equals("appsig")) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        rec.put("signed", String.valueOf(appKey.equals(q.get("appkey")) && sha1(sb.append(secret).toString()).equals(q.get("appsig"))));
        rec.put("text", q.get("text"));
        rec.put("udid", q.get("udid"));
        Map<String, Object> answer = new HashMap<>();
        answer.put("rc", 0);
        answer.put("text", q.get("text"));
        answer.put("history", "");
        return answer;
    }

    private Object activate(Map<String, String> q, Map<String, String> rec) throws Exception {
        List<String> values = new ArrayList<>(Arrays.asList(q.get("appKey"), q.get("udid"), q.get("timestamp"), q.get("memo"), secret));
        for (int i = 0; i < values.size(); i++) if (values.get(i) == null) values.set(i, "");
        Collections.sort(values);
        boolean signed = appKey.equals(q.get("appKey")) && sha1(String.join("", values)).equals(q.get("signature"));
        rec.put("signed", String.valueOf(signed));
        rec.put("memo", q.get("memo"));
        Map<String, Object> answer = new HashMap<>();
        long stamp = q.get("timestamp") == null || !q.get("timestamp").matches("\\d+") ? 0 : Long.parseLong(q.get("timestamp"));
        if (!signed) {
            answer.put("returnCode", "dc_0001");
        } else if (Math.abs(System.currentTimeMillis() / 1000 - stamp) > 300) {
            answer.put("returnCode", "dc_0002");
        } else {
            answer.put("returnCode", "dc_0003");
        }
        return answer;
    }

    private Object dataLink(Map<String, String> q, Map<String, String> rec) throws Exception {
        StringBuilder src = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(q).entrySet()) {
            if (e.getKey().equals("encryptMethod") || e.getKey().equals("signature")) continue;
            src.append(src.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(secret.getBytes(StandardCharsets.UTF_8))));
        String expected = Base64.getEncoder().encodeToString(cipher.doFinal(src.toString().getBytes(StandardCharsets.UTF_8)));
        rec.put("signed", String.valueOf(appKey.equals(q.get("appKey")) && "DES".equals(q.get("encryptMethod")) && expected.equals(q.get("signature"))));
        rec.put("id", q.get("id"));
        Map<String, Object> answer = new HashMap<>();
        answer.put("returnCode", "dl_0000");
        answer.put("message", url("/audio/" + q.get("dataSourceCode") + "/" + q.get("id")));
        return answer;
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String heard(byte[] pcm) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (byte b : pcm) if (b != 0) text.write(b);
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
