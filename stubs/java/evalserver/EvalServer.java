// Stand-in for the oral-evaluation server that the evaluation SDK's HttpConnection posts to
// (POST http://<server>/eval/opus, multipart parts text, mode, voice). It hears the words in the
// voice by the rule shared with the recognizer stand-in (zero bytes are silence and are dropped; the
// remaining bytes, concatenated, are the UTF-8 text that was said), scores each character of the
// reference text against them, and serves the recording back as a WAV file at the URL it returns
// in the session-id header (GET /audio/<session-id>.wav).
package evalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EvalServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Map<String, byte[]> AUDIO = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Usage: EvalServer [port] (default 18093); serves on 127.0.0.1 until killed. */
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 18093);
        System.out.println("EvalServer listening on 127.0.0.1:" + port);
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/eval/opus", EvalServer::eval);
        server.createContext("/audio/", EvalServer::audio);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        AUDIO.clear();
    }

    private static void eval(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = null;
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if ("POST".equals(ex.getRequestMethod()) && b >= 0) {
            parts = multipart(readAll(ex.getRequestBody()), ct.substring(b + 9).trim());
        }
        if (parts == null || parts.get("text") == null || parts.get("voice") == null) {
            send(ex, 400, "text/plain", "expected multipart parts text, mode and voice".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(parts.get("text"), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            send(ex, 400, "text/plain", "empty text".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] voice = parts.get("voice");
        String mode = parts.get("mode") == null ? "" : new String(parts.get("mode"), StandardCharsets.UTF_8);
        String json = score(text, heard(voice), voice.length, mode);

        String id = ex.getRequestHeaders().getFirst("session-id");
        if (id == null || !id.matches("[A-Za-z0-9-]+")) {
            id = UUID.randomUUID().toString();
        }
        AUDIO.put(id, voice);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        ex.getResponseHeaders().set("session-id", "http://" + host + "/audio/" + id + ".wav");
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void audio(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        byte[] pcm = p.endsWith(".wav") ? AUDIO.get(p.substring("/audio/".length(), p.length() - 4)) : null;
        if (pcm == null) {
            send(ex, 404, "text/plain", "no such recording".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // RIFF/WAVE header for 16 kHz 16-bit mono PCM
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        send(ex, 200, "audio/wav", wav.array());
    }

    /** The recognizer stand-ins' rule: drop the zero bytes, the rest is the UTF-8 text said. */
    static String heard(byte[] voice) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte x : voice) {
            if (x != 0) {
                out.write(x);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Letters and digits of the reference are matched in order against those heard (longest common
     * subsequence, case-insensitive): a matched character scores 10, a missed one 0. Punctuation
     * and spaces are not said; they take the score of the character before them (the first spoken
     * one's at the start). Total = 100 x matched / spoken characters; voiceSpeed = characters heard
     * per minute of audio. Every reference character is one type-2 word, so their texts spell it.
     */
    static String score(String text, String heard, int voiceBytes, String mode) {
        int[] ref = text.codePoints().toArray();
        int[] said = heard.codePoints().filter(Character::isLetterOrDigit).map(Character::toLowerCase).toArray();
        int[] spoken = new int[ref.length];
        int n = 0;
        for (int i = 0; i < ref.length; i++) {
            if (Character.isLetterOrDigit(ref[i])) {
                spoken[n++] = i;
            }
        }
        int m = said.length;
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = Character.toLowerCase(ref[spoken[i]]) == said[j] ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        double[] s = new double[ref.length];
        boolean[] isSpoken = new boolean[ref.length];
        for (int i = 0; i < n; i++) {
            isSpoken[spoken[i]] = true;
        }
        for (int i = 0, j = 0; i < n && j < m; ) {
            if (Character.toLowerCase(ref[spoken[i]]) == said[j]) {
                s[spoken[i++]] = 10;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        double prev = n > 0 ? s[spoken[0]] : 0;
        for (int i = 0; i < ref.length; i++) {
            if (isSpoken[i]) {
                prev = s[i];
            } else {
                s[i] = prev;
            }
        }
        double total = n == 0 ? 0 : Math.round(1000.0 * lcs[0][0] / n) / 10.0;
        double minutes = voiceBytes / 32000.0 / 60;
        double speed = minutes == 0 ? 0 : Math.round(10 * m / minutes) / 10.0;

        StringBuilder sb = new StringBuilder("{\"EvalType\":");
        str(sb, mode).append(",\"lines\":[{\"words\":[");
        for (int i = 0; i < ref.length; i++) {
            sb.append(i == 0 ? "" : ",").append("{\"type\":2,\"text\":");
            str(sb, new String(ref, i, 1)).append(",\"score\":").append(s[i]).append('}');
        }
        sb.append("]}],\"score\":").append(total).append(",\"standardScore\":").append(total)
                .append(",\"version\":\"evalserver-1\",\"voiceSpeed\":").append(speed).append('}');
        return sb.toString();
    }

    /** JSON string with every non-ASCII character escaped, so the reply is plain ASCII. */
    private static StringBuilder str(StringBuilder sb, String v) {
        sb.append('"');
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"');
    }

    /** Parts of a multipart body as written by HttpBody: name -> content. */
    private static Map<String, byte[]> multipart(byte[] body, String bound) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("\r\n--" + bound).getBytes(StandardCharsets.US_ASCII);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0 || body[start] != '\r') {
                break;
            }
            int h = indexOf(body, sep, start);
            if (h < 0 || h > next) {
                break;
            }
            Matcher nm = NAME.matcher(new String(body, start, h - start, StandardCharsets.UTF_8));
            if (nm.find()) {
                byte[] content = new byte[next - h - sep.length];
                System.arraycopy(body, h + sep.length, content, 0, content.length);
                parts.put(nm.group(1), content);
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) {
                if (hay[i + k] != needle[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // the server closes a connection the client asked to close; saying so keeps the client from reusing it
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
            ex.getResponseHeaders().set("Connection", "close");
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}
