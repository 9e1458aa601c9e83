/*
 * Runs oral-evaluation sessions. start prepares the working directory and hands a Session to its
 * own thread. That thread opens the microphone and collects PCM while the shared state stays
 * RUNNING, passing each read to the callback as audio and volume. Once stop() moves the state on,
 * the whole recording goes out in one HttpConnection request, and the answer becomes onStop or
 * onError. A cancel() at any point turns the outcome into onCancel. The AtomicInteger state is
 * written from the caller's thread and read by the worker.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.media.AudioFormat;

import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.HttpConnection;
import com.altemex.sdk.asr.audiosource.AndroidRecordAudioSource;
import com.altemex.sdk.asr.audiosource.IAudioSource;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.PcmUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts oral-evaluation sessions: each one records 16 kHz 16-bit mono PCM from the microphone,
 * and on stop() posts the reference text and the recording to the evaluation server
 * ({@code http://<server>/eval/opus}), then reports the result JSON and the replay URL.
 */
public class OralEvalSDKFactory {
    private static final String TAG = "OralEvalSDK";
    /** System property with the evaluation server as host:port. */
    public static final String SERVER_PROPERTY = "altemex.evalServer";
    public static final String DEFAULT_SERVER = "127.0.0.1:18093";
    /** Working directory of the SDK (set by start; UniVadnn needs it to exist). */
    public static String WORKINGDIRFILE = "";
    /**
     * This counter is process-wide, so the first session reports audioId 1, the next 2, and so on.
     */
    private static final AtomicInteger AUDIO_IDS = new AtomicInteger();

    public static class StartConfig {
        private final String text;
        private String mode = "general";
        private OralEvalEnum oralEvalMode = OralEvalEnum.OnlineUS;
        /**
         * Each StartConfig reads the property when it is built, so changing the property later
         * affects only configs made afterwards.
         */
        private String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);

        public StartConfig(String text) {
            this.text = text;
        }

        public String getText() { return text; }

        public String getMode() { return mode; }

        public void setMode(String mode) { this.mode = mode; }

        public OralEvalEnum getOralEvalMode() { return oralEvalMode; }

        public void setOralEvalMode(OralEvalEnum oralEvalMode) { this.oralEvalMode = oralEvalMode; }

        public String getServer() { return server; }

        public void setServer(String server) { this.server = server; }
    }

    /**
     * Returns at once. The microphone opens later on the worker thread, so a failure there arrives
     * as onError without any onStart.
     */
    public static IOralEvalSDK start(Context context, StartConfig cfg, IOralEvalSDK.ICallback callback) {
        File dir = new File(context.getFilesDir(), "oraleval");
        dir.mkdirs();
        // The field is static and shared, and each start overwrites it with the same path under
        // the app's files directory.
        WORKINGDIRFILE = dir.getAbsolutePath();
        Session s = new Session(cfg, callback);
        new Thread(s, TAG).start();
        return s;
    }

    private static class Session implements IOralEvalSDK, Runnable {
        private static final int RUNNING = 0, STOPPED = 1, CANCELLED = 2;
        private static final int FRAME = 320; // 10 ms of 16 kHz 16-bit mono
        private final StartConfig cfg;
        private final ICallback cb;
        private final AtomicInteger state = new AtomicInteger(RUNNING);

        Session(StartConfig cfg, ICallback cb) {
            this.cfg = cfg;
            this.cb = cb;
        }

        @Override
        public void stop() {
            // Only RUNNING moves to STOPPED. A stop() after cancel() therefore leaves the session
            // cancelled, and a second stop() does nothing.
            state.compareAndSet(RUNNING, STOPPED);
        }

        @Override
        public void cancel() {
            // Cancel is unconditional, so it wins even after stop(). While the upload runs, the
            // result is still thrown away and reported as onCancel.
            state.set(CANCELLED);
        }

        @Override
        public void run() {
            IAudioSource source = new AndroidRecordAudioSource(AudioFormat.CHANNEL_IN_MONO);
            if (source.openAudioIn() != 0) {
                source.closeAudioIn();
                cb.onError(this, new SDKError(SDKError.Category.AUDIO, -1, "cannot open the microphone"), OfflineSDKError.NO_ERROR);
                return;
            }
            cb.onStart(this, AUDIO_IDS.incrementAndGet());
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            byte[] buf = new byte[FRAME];
            long t0 = System.currentTimeMillis();
            int err = 0;
            while (state.get() == RUNNING) {
                // A negative read ends the loop as a recording error, while zero means no data
                // yet.
                int n = source.readData(buf, FRAME);
                if (n < 0) {
                    err = n;
                    break;
                }
                if (n > 0) {
                    pcm.write(buf, 0, n);
                    // buf is refilled on the next read, so a callback that keeps the bytes must
                    // copy them.
                    cb.onAudioData(this, buf, 0, n);
                    cb.onVolume(this, PcmUtils.calcVolume(buf, n));
                }
                // A source that returns at once (no real microphone) is paced to real time.
                long ahead = t0 + pcm.size() / 32 - System.currentTimeMillis();
                try {
                    // pcm.size()/32 is the milliseconds of audio captured. After 32,000 bytes
                    // (1000 ms) with 200 ms elapsed, ahead is 800 and the thread sleeps that long.
                    // Math.max keeps the argument non-negative, as Thread.sleep requires, and
                    // gives an empty read a 10 ms pause.
                    Thread.sleep(Math.max(ahead, n == 0 ? 10 : 0));
                } catch (InterruptedException e) {
                    // Interruption ends recording with the state still RUNNING and err at 0, so
                    // the audio captured so far is scored.
                    break;
                }
            }
            source.closeAudioIn();
            // A cancel takes priority over a read error, and a read error over scoring.
            if (state.get() == CANCELLED) {
                cb.onCancel();
            } else if (err < 0) {
                cb.onError(this, new SDKError(SDKError.Category.AUDIO, err, "recording failed"), OfflineSDKError.NO_ERROR);
            } else {
                evaluate(pcm.toByteArray());
            }
        }

        /**
         * Sends text, mode and voice. There is no Opus encoder, so the "voice" part (still named
         * opus.bin by HttpBody, at /eval/opus) carries the plain PCM and onOpusData is never called.
         */
        private void evaluate(byte[] pcm) {
            // Signals the upload phase before any network work starts.
            cb.onStartOralEval();
            HashMap<Integer, Object> res;
            HttpConnection conn = null;
            try {
                String appKey = SdkConfig.getAppKey(), udid = SdkConfig.getDeviceUdid();
                // A null app key or UDID is sent as an empty string, and each request gets a fresh
                // random UUID.
                conn = HttpConnection.newInstance(10000, 30000, udid == null ? "" : udid, appKey == null ? "" : appKey,
                        cfg.getText(), cfg.getMode(), UUID.randomUUID().toString(), "", cfg.getOralEvalMode());
                conn.setVoice(new ByteArrayInputStream(pcm));
                conn.connect(cfg.getServer());
                conn.connect();
                conn.send();
                conn.flush();
                res = conn.getResponse();
            } catch (Exception e) {
                LogBuffer.ONE.i(TAG, "evaluation failed: " + e);
                // A failure after cancel() is reported as a cancel, not as a network error.
                if (state.get() == CANCELLED) {
                    cb.onCancel();
                } else {
                    cb.onError(this, new SDKError(SDKError.Category.NETWORK, -1, String.valueOf(e)), OfflineSDKError.NO_ERROR);
                }
                return;
            } finally {
                // Failures on close are swallowed so they cannot replace the outcome already
                // decided above.
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            Object json = res.get(HttpConnection.EVAL_RESULT), url = res.get(HttpConnection.PLAY_URL);
            // Checked again because cancel() may have arrived while the request was running.
            if (state.get() == CANCELLED) {
                cb.onCancel();
            } else if (Integer.valueOf(200).equals(res.get(HttpConnection.CODE)) && json != null) {
                cb.onStop(this, (String) json, false, url == null ? "" : (String) url, EndReason.USER_ACTION);
            } else {
                Object code = res.get(HttpConnection.CODE);
                // A missing status becomes errno -1, and a missing error text shows as the string
                // "null".
                cb.onError(this, new SDKError(SDKError.Category.SERVER, code == null ? -1 : (Integer) code,
                        String.valueOf(res.get(HttpConnection.ERROR))), OfflineSDKError.NO_ERROR);
            }
        }
    }
}
