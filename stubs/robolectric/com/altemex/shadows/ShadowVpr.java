/*
 * Robolectric shadow standing in for the native voiceprint engine (libvpr) behind
 * cn.altemex.vpr.lib.Vpr, whose library can't be had. createBase reads its XML config: every value it
 * names (text between tags) must be an existing file. The voice vector of some audio is plain: its
 * 16-bit samples are taken back to bytes (little-endian), zero bytes (silence) are dropped, and each
 * pair of neighbouring bytes counts in one of 512 bins (hash (a * 31 + b) mod 512); the counts are
 * scaled to length 1. Two voices match when the cosine of their vectors is at least 0.8; score = 100 *
 * cosine. Session modes (InstanceInput.mode): 1 enrolment (enroll_result 1 and enroll_ivector when
 * the audio had speech, else 0), 2 verification against the one given vector (verification_result
 * 1/0), 3 identification among ivector_amount vectors (identification_result = index of the best
 * match, -1 when none matches). Handles are 0 on failure; the int calls give 0 = ok, -1 otherwise.
 * List it in robolectric.properties (shadows=...).
 */
package com.altemex.shadows;

import cn.altemex.vpr.lib.InstanceInput;
import cn.altemex.vpr.lib.VPRResult;
import cn.altemex.vpr.lib.Vpr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = Vpr.class, isInAndroidSdk = false)
public class ShadowVpr {
    private static final int DIM = 512;
    private static final float MATCH = 0.8f;
    private final Set<Long> bases = new HashSet<>(), sessions = new HashSet<>();
    private final Map<Long, Instance> instances = new HashMap<>();
    private long nextHandle = 1;

    private static final class Instance {
        int mode;
        float[] vectors;
        final ByteArrayOutputStream speech = new ByteArrayOutputStream();
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long createBase(String xmlPath) {
        try {
            String xml = new String(Files.readAllBytes(new File(xmlPath).toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile(">\\s*([^<>\\s][^<>]*?)\\s*<").matcher(xml);
            while (m.find()) if (!new File(m.group(1)).isFile()) return 0;
        } catch (Exception e) {
            return 0;
        }
        bases.add(nextHandle);
        return nextHandle++;
    }

    @Implementation
    protected int releaseBase(long base) {
        return bases.remove(base) ? 0 : -1;
    }

    @Implementation
    protected long createSession(long base, String sessionParams) {
        if (!bases.contains(base) || sessionParams == null || !new File(sessionParams).isFile()) return 0;
        sessions.add(nextHandle);
        return nextHandle++;
    }

    @Implementation
    protected int releaseSession(long session) {
        return sessions.remove(session) ? 0 : -1;
    }

    @Implementation
    protected long startSession(long session, InstanceInput input) {
        if (!sessions.contains(session) || input == null || input.mode < 1 || input.mode > 3) return 0;
        Instance in = new Instance();
        in.mode = input.mode;
        if (in.mode != 1) {
            if (input.ivector == null || input.ivector_amount < 1 || input.ivector.length < input.ivector_amount * DIM) return 0;
            in.vectors = java.util.Arrays.copyOf(input.ivector, input.ivector_amount * DIM);
        }
        instances.put(nextHandle, in);
        return nextHandle++;
    }

    @Implementation
    protected int resumeSession(long instance, short[] data, int size) {
        Instance in = instances.get(instance);
        if (in == null || data == null || size < 0 || size > data.length) return -1;
        for (int i = 0; i < size; i++) {
            if ((data[i] & 0xff) != 0) in.speech.write(data[i] & 0xff);
            if ((data[i] >> 8 & 0xff) != 0) in.speech.write(data[i] >> 8 & 0xff);
        }
        return 0;
    }

    @Implementation
    protected int stopSession(long instance, VPRResult result) {
        Instance in = instances.remove(instance);
        if (in == null || result == null) return -1;
        float[] voice = vector(in.speech.toByteArray());
        result.mode = in.mode;
        if (in.mode == 1) {
            result.enroll_result = voice == null ? 0 : 1;
            if (voice != null) result.enroll_ivector = voice;
            return 0;
        }
        int best = -1;
        float bestCos = -1;
        for (int k = 0; voice != null && k * DIM < in.vectors.length; k++) {
            float cos = 0;
            for (int i = 0; i < DIM; i++) cos += voice[i] * in.vectors[k * DIM + i];
            if (cos > bestCos) {
                bestCos = cos;
                best = k;
            }
        }
        boolean match = best >= 0 && bestCos >= MATCH;
        result.score = best >= 0 ? 100 * bestCos : -100;
        if (in.mode == 2) result.verification_result = match ? 1 : 0;
        else result.identification_result = match ? best : -1;
        return 0;
    }

    @Implementation
    protected int resetSession(long session) {
        return sessions.contains(session) ? 0 : -1;
    }

    /** The voice vector of the speech bytes, null when there is no pair of them. */
    private static float[] vector(byte[] speech) {
        if (speech.length < 2) return null;
        float[] v = new float[DIM];
        for (int i = 0; i + 1 < speech.length; i++) v[((speech[i] & 0xff) * 31 + (speech[i + 1] & 0xff)) % DIM]++;
        double norm = 0;
        for (float x : v) norm += x * x;
        for (int i = 0; i < DIM; i++) v[i] /= (float) Math.sqrt(norm);
        return v;
    }
}
