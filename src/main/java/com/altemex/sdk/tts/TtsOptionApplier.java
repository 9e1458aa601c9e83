package com.altemex.sdk.tts;

import cn.yunzhisheng.tts.offline.lib.YzsTts;

import com.altemex.sdk.tts.param.TtsParams;
import com.altemex.sdk.utils.SdkLogMgr;

/**
 * Applies TtsParams to an offline synthesis handle before each text. Option ids of
 * YzsTts.setOption(handle, id, value), all values as decimal strings:
 * 1 speed, 2 volume, 3 pitch, 4 sample rate (Hz), 5 front silence (ms), 6 back silence (ms).
 */
public final class TtsOptionApplier {
    private static final String LOG_TAG = "TtsOptionApplier";
    public static final int OPTION_SPEED = 1;
    public static final int OPTION_VOLUME = 2;
    public static final int OPTION_PITCH = 3;
    public static final int OPTION_SAMPLE_RATE = 4;
    public static final int OPTION_FRONT_SILENCE = 5;
    public static final int OPTION_BACK_SILENCE = 6;

    private TtsOptionApplier() {
    }

    /**
     * Each option is set in id order. A failing option is only logged and the rest are still
     * applied.
     */
    public static void init(YzsTts ttsEngine, long handle) {
        setOption(ttsEngine, handle, OPTION_SPEED, TtsParams.getSpeed());
        setOption(ttsEngine, handle, OPTION_VOLUME, TtsParams.getVolume());
        setOption(ttsEngine, handle, OPTION_PITCH, TtsParams.getPitch());
        setOption(ttsEngine, handle, OPTION_SAMPLE_RATE, TtsParams.getSampleRate());
        setOption(ttsEngine, handle, OPTION_FRONT_SILENCE, TtsParams.getStartMute());
        setOption(ttsEngine, handle, OPTION_BACK_SILENCE, TtsParams.getEndMute());
    }

    /**
     * A nonzero result counts as failure. The value goes as decimal text, e.g. speed 50 becomes
     * "50".
     */
    private static void setOption(YzsTts ttsEngine, long handle, int id, int value) {
        int result = ttsEngine.setOption(handle, id, String.valueOf(value));
        if (result != 0) {
            SdkLogMgr.e(LOG_TAG, "setOption " + id + "=" + value + " fail:" + result);
        }
    }
}
