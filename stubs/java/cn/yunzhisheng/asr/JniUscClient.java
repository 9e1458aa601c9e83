/*
 * Stand-in for the online recognizer's native client and its server, run in-process (no native
 * library, no network).
 * Rule: the PCM bytes fed to recognize() carry text. Zero bytes are silence and are dropped; the
 * other bytes, concatenated, are the UTF-8 text that was said. Audio that is all zeros says nothing.
 * - Engine params (option 34, "k=v;..."): serverVad, vad_time (s), sampleRate ("16k"), variable.
 * - An utterance is the text since the last formal result. Each recognize() that adds to it queues a
 *   "variable" result with the utterance so far (when variable=true).
 * - With serverVad=true, vad_time seconds of silence (16-bit mono at sampleRate) after speech end the
 *   utterance: a "formal" result is queued and recognize() returns 5; otherwise it returns 1, or -1
 *   when no session was started.
 * - stop() always queues a final "formal" result with the utterance not yet made formal, which may be
 *   empty (so a silent session ends with one empty result, and the SDK marks it last).
 * - Option 60 takes the next queued result and gives its status ("no" when none is left); option 61
 *   gives that result's JSON {"asr_recongize": text}. Option 21 is the session id set by start().
 * createNative fails (0) without a host or a port > 0. No key is checked.
 */
package cn.yunzhisheng.asr;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class JniUscClient {
    private static long nextHandle = 1;
    private long handle;
    private final Map<Integer, String> options = new HashMap<>();
    private final ArrayDeque<String[]> queue = new ArrayDeque<>();
    private final ByteArrayOutputStream utterance = new ByteArrayOutputStream();
    private String[] current;
    private String sessionId = "";
    private String lastPartial = "";
    private boolean started;
    private long silence;

    public synchronized long createNative(String host, int port) {
        if (host == null || host.isEmpty() || port <= 0) return 0;
        synchronized (JniUscClient.class) {
            handle = nextHandle++;
        }
        return handle;
    }

    public synchronized void destroyNative(long h) {
        if (h == handle) {
            cancel(h);
            handle = 0;
        }
    }

    public synchronized int setOptionInt(long h, int key, int value) {
        return setOptionString(h, key, String.valueOf(value));
    }

    public synchronized int setOptionString(long h, int key, String value) {
        if (h == 0 || h != handle) return -1;
        options.put(key, value);
        return 0;
    }

    public synchronized String getOptionValue(long h, int key) {
        if (h == 0 || h != handle) return "";
        if (key == 21) return sessionId;
        if (key == 60) {
            current = queue.poll();
            return current == null ? "no" : current[0];
        }
        if (key == 61) {
            if (current == null) return "";
            try {
                return new JSONObject().put("asr_recongize", current[1]).toString();
            } catch (Exception e) {
                return "";
            }
        }
        String v = options.get(key);
        return v == null ? "" : v;
    }

    public synchronized int start(long h) {
        if (h == 0 || h != handle) return -1;
        queue.clear();
        utterance.reset();
        current = null;
        lastPartial = "";
        silence = 0;
        sessionId = UUID.randomUUID().toString();
        started = true;
        return 0;
    }

    public synchronized int recognize(long h, byte[] data, int len) {
        if (h == 0 || h != handle || !started) return -1;
        boolean vad = "true".equals(param("serverVad", "false"));
        long vadBytes = (long) (Float.parseFloat(param("vad_time", "0.4")) * sampleRate() * 2);
        boolean ended = false;
        for (int i = 0; i < len && i < data.length; i++) {
            if (data[i] != 0) {
                utterance.write(data[i]);
                silence = 0;
            } else if (++silence >= vadBytes && vad && utterance.size() > 0) {
                formal();
                ended = true;
            }
        }
        String partial = text(false);
        if (!partial.isEmpty() && !partial.equals(lastPartial) && "true".equals(param("variable", "true"))) {
            queue.add(new String[]{"variable", partial});
        }
        lastPartial = partial;
        return ended ? 5 : 1;
    }

    public synchronized int stop(long h) {
        if (h == 0 || h != handle || !started) return -1;
        formal();
        started = false;
        return 0;
    }

    public synchronized int cancel(long h) {
        if (h == 0 || h != handle) return -1;
        started = false;
        queue.clear();
        utterance.reset();
        return 0;
    }

    private void formal() {
        queue.add(new String[]{"formal", text(true)});
        utterance.reset();
        lastPartial = "";
    }

    /** The utterance as text; a partial read leaves out a character whose bytes are still incomplete. */
    private String text(boolean whole) {
        String s = new String(utterance.toByteArray(), StandardCharsets.UTF_8);
        while (!whole && s.endsWith("\uFFFD")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private String param(String name, String def) {
        String all = options.get(34);
        if (all != null) {
            for (String kv : all.split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0 && kv.substring(0, eq).trim().equals(name)) return kv.substring(eq + 1).trim();
            }
        }
        return def;
    }

    private int sampleRate() {
        String s = param("sampleRate", "16k").toLowerCase();
        try {
            return s.endsWith("k") ? (int) (Float.parseFloat(s.substring(0, s.length() - 1)) * 1000) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 16000;
        }
    }
}
