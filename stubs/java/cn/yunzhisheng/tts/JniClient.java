/*
 * Stand-in for the online speech synthesis client and its server, run in-process (no native
 * library, no network). It synthesizes with the offline stand-in's rule (YzsTts: a tone per
 * character, length following the text) using option 104 ("spd=..;vol=..;smt=..;emt=..;
 * sampleRate=..;"). nativeGetResult returns the PCM in chunks of 100 ms; status[0] is 2 with the
 * last chunk. nativeCreateExt fails (0) without a host or a numeric port > 0. No key is checked.
 */
package cn.yunzhisheng.tts;

import cn.yunzhisheng.tts.offline.lib.YzsTts;

import java.util.HashMap;
import java.util.Map;

public class JniClient {
    private static final String[][] PARAMS = {{"spd", "1"}, {"vol", "2"}, {"sampleRate", "4"}, {"smt", "5"}, {"emt", "6"}};
    private static final int DEFAULT_RATE = 22050;
    private final Map<Integer, String> options = new HashMap<>();
    private YzsTts engine;
    private long handle, ttsHandle;
    private boolean started, textPut;

    public synchronized long nativeCreateExt(String appKey, String host, String port) {
        try {
            if (host == null || host.isEmpty() || Integer.parseInt(port.trim()) <= 0) return 0;
        } catch (Exception e) {
            return 0;
        }
        engine = new YzsTts();
        ttsHandle = engine.create(engine.createbase(null, null, null, "", ""));
        handle = ttsHandle;
        return handle;
    }

    public synchronized int nativeSetOption(long h, int id, String value) {
        if (h == 0 || h != handle) return -1;
        options.put(id, value);
        return 0;
    }

    public synchronized int nativeStart(long h, String format, String codec) {
        if (h == 0 || h != handle) return -1;
        for (String[] known : PARAMS) {
            String value = param(known[0]);
            if (value != null) engine.setOption(ttsHandle, Integer.parseInt(known[1]), value);
        }
        started = true;
        textPut = false;
        return 0;
    }

    public synchronized int nativeTextPut(long h, String text) {
        if (h == 0 || h != handle || !started || text == null || text.isEmpty()) return -1;
        textPut = engine.setText(ttsHandle, text) == 0;
        return textPut ? 0 : -1;
    }

    public synchronized byte[] nativeGetResult(long h, int[] len, int[] status, int[] err) {
        if (h == 0 || h != handle || !textPut) {
            err[0] = -1;
            return null;
        }
        String rate = param("sampleRate");
        byte[] buf = new byte[(rate == null ? DEFAULT_RATE : Integer.parseInt(rate.trim())) / 10 * 2];
        int n = engine.receiveSamples(ttsHandle, buf);
        if (n < buf.length) {
            status[0] = 2;
            textPut = false;
        }
        len[0] = Math.max(n, 0);
        return n > 0 ? java.util.Arrays.copyOf(buf, n) : null;
    }

    public synchronized int nativeStop(long h) {
        if (h == 0 || h != handle) return -1;
        engine.cancel(ttsHandle);
        started = textPut = false;
        return 0;
    }

    public synchronized void nativeRelease(long h) {
        if (h == 0 || h != handle) return;
        engine.release(ttsHandle);
        handle = ttsHandle = 0;
    }

    private String param(String name) {
        String param = options.get(104);
        if (param == null) return null;
        for (String kv : param.split(";")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2 && p[0].trim().equals(name)) return p[1];
        }
        return null;
    }
}
