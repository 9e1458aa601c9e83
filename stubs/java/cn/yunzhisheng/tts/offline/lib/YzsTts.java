/*
 * Stand-in for the offline speech synthesizer (no native library, no voice resources).
 * Rule: setText() yields 16-bit mono PCM whose length follows the text: front silence, then for
 * each character 20000/(speed + 50) ms (400 ms at speed 0, 200 ms at 50) of a sine tone, or of
 * silence for whitespace and punctuation, then back silence. The tone is 200 + 4 * pitch Hz, its
 * amplitude 300 * volume. Option ids (as TtsOptionApplier defines them, values decimal strings):
 * 1 speed, 2 volume, 3 pitch, 4 sample rate (Hz), 5 front silence (ms), 6 back silence (ms); other
 * ids are accepted and ignored. Defaults come from TtsParams. The access key is not checked (it is
 * the online key).
 */
package cn.yunzhisheng.tts.offline.lib;

import android.content.Context;

import com.altemex.sdk.tts.param.TtsParams;

public class YzsTts {
    private static long nextHandle = 1;
    private long base, tts;
    private int speed = TtsParams.getSpeed(), volume = TtsParams.getVolume(), pitch = TtsParams.getPitch();
    private int rate = TtsParams.getSampleRate(), front = TtsParams.getStartMute(), back = TtsParams.getEndMute();
    private int[] codePoints = new int[0];
    private long pos, frontSamples, charSamples, total;

    private static synchronized long newHandle() {
        return nextHandle++;
    }

    public synchronized long createbase(Context context, String accessKey, String resPath, String a, String b) {
        base = newHandle();
        return base;
    }

    public synchronized long create(long baseHandle) {
        if (baseHandle == 0 || baseHandle != base) return 0;
        tts = newHandle();
        return tts;
    }

    public String getCheckInfo(String unused) {
        return "offline tts stand-in: tone per character";
    }

    public synchronized int setOption(long handle, int id, String value) {
        if (handle == 0 || handle != tts) return -1;
        int v;
        try {
            v = Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
        switch (id) {
            case 1: speed = Math.max(0, v); break;
            case 2: volume = Math.max(0, Math.min(100, v)); break;
            case 3: pitch = Math.max(0, v); break;
            case 4: if (v > 0) rate = v; break;
            case 5: front = Math.max(0, v); break;
            case 6: back = Math.max(0, v); break;
            default: break;
        }
        return 0;
    }

    public synchronized int setText(long handle, String text) {
        if (handle == 0 || handle != tts || text == null) return -1;
        codePoints = text.codePoints().toArray();
        frontSamples = (long) rate * front / 1000;
        charSamples = Math.max(1, (long) rate * 20 / (speed + 50));
        total = frontSamples + charSamples * codePoints.length + (long) rate * back / 1000;
        pos = 0;
        return 0;
    }

    /** Fills buf with the next samples; returns the byte count, 0 when the text is done. */
    public synchronized int receiveSamples(long handle, byte[] buf) {
        if (handle == 0 || handle != tts) return -1;
        int n = 0;
        for (; n + 1 < buf.length && pos < total; n += 2, pos++) {
            short v = 0;
            long i = pos - frontSamples;
            if (i >= 0 && i / charSamples < codePoints.length && Character.isLetterOrDigit(codePoints[(int) (i / charSamples)])) {
                v = (short) (300 * volume * Math.sin(2 * Math.PI * (200 + 4 * pitch) * i / rate));
            }
            buf[n] = (byte) v;
            buf[n + 1] = (byte) (v >> 8);
        }
        return n;
    }

    public synchronized int cancel(long handle) {
        if (handle != tts) return -1;
        pos = total;
        return 0;
    }

    public synchronized int changeSpeaker(long handle, String speaker) {
        return handle != 0 && handle == tts && speaker != null && !speaker.isEmpty() ? 0 : -1;
    }

    public synchronized void release(long handle) {
        if (handle == tts) tts = 0;
    }

    public synchronized void releasebase(long handle) {
        if (handle == base) base = 0;
    }
}
