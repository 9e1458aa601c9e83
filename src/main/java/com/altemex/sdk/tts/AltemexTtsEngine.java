/*
 * Wraps an offline and an online synthesis engine that share one audio track, and sends each text
 * to one of them by the play mode in TtsParams. The constructor sets the static callback-thread
 * flag and builds both engines. init then prepares only the engines the init mode names. playTts
 * cancels the other engine before speaking, so only one engine is asked to play at a time.
 * Listener calls go to the static TtsHandler, not to this instance.
 */
package com.altemex.sdk.tts;

import android.content.Context;

import com.altemex.core.ContextUtils;
import com.altemex.sdk.tts.audiotrack.AndroidAudioTrack;
import com.altemex.sdk.tts.handler.TtsHandler;
import com.altemex.sdk.tts.impl.IAudioTrack;
import com.altemex.sdk.tts.impl.ITtsEventListener;
import com.altemex.sdk.tts.offline.AltemexOfflineTts;
import com.altemex.sdk.tts.online.OnlineTts;
import com.altemex.sdk.tts.param.AltemexTtsInitMode;
import com.altemex.sdk.tts.param.AltemexTtsPlayMode;
import com.altemex.sdk.tts.param.TtsParams;
import com.altemex.sdk.utils.SdkLogMgr;

/**
 * Speech synthesis: the offline and online engines, chosen by TtsParams. Events reach the listener
 * through TtsHandler: 2202 playback start, 2201 playback end, errors -30000 (no audio output) and
 * -30001 (synthesis failed).
 */
public class AltemexTtsEngine {
    private static final String LOG_TAG = "AltemexTtsEngine";
    /**
     * Static, so the flag passed to the last engine constructed holds for every engine.
     */
    private static boolean callBackInMainThread = true;
    private final AltemexOfflineTts offlineTts;
    private final OnlineTts onlineTts;

    /**
     * @param audioTrack 播放器, null = AndroidAudioTrack at TtsParams.getSampleRate()
     * @param callBackInMainThread 是否在主线程回调
     */
    public AltemexTtsEngine(Context context, IAudioTrack audioTrack, boolean callBackInMainThread) {
        ContextUtils.init(context.getApplicationContext());
        AltemexTtsEngine.callBackInMainThread = callBackInMainThread;
        // With no track given, one is made at the sample rate TtsParams holds when the constructor
        // runs.
        if (audioTrack == null) {
            audioTrack = new AndroidAudioTrack(TtsParams.getSampleRate());
        }
        offlineTts = new AltemexOfflineTts(context, audioTrack);
        onlineTts = new OnlineTts(audioTrack);
    }

    /** 获取合成事件是否在主线程中回调 */
    public static boolean isCallBackInMainThread() {
        return callBackInMainThread;
    }

    /** 按初始化模式初始化引擎; MIX needs both engines */
    public boolean init() {
        AltemexTtsInitMode initMode = TtsParams.getInitMode();
        // Starts true, so a mode that names neither engine reports success.
        boolean result = true;
        if (initMode == AltemexTtsInitMode.MIX || initMode == AltemexTtsInitMode.OFFLINE) {
            result = offlineTts.init();
        }
        if (initMode == AltemexTtsInitMode.MIX || initMode == AltemexTtsInitMode.ONLINE) {
            // In MIX, createHandle sits before the && and so still runs when the offline init
            // failed. Offline false and online true give false.
            result = onlineTts.createHandle() && result;
        }
        SdkLogMgr.d(LOG_TAG, "init " + initMode + ":" + result);
        return result;
    }

    public void setListener(ITtsEventListener listener) {
        TtsHandler.setEventListener(listener);
    }

    /** 按播放模式合成并播放, stopping whatever plays now */
    public void playTts(String text) {
        SdkLogMgr.d(LOG_TAG, "playTts " + TtsParams.getPlayMode() + ":" + text);
        // Any play mode other than ONLINE goes to the offline engine.
        if (TtsParams.getPlayMode() == AltemexTtsPlayMode.ONLINE) {
            offlineTts.cancelTts();
            onlineTts.speak(text);
        } else {
            onlineTts.cancelSpeak();
            offlineTts.playTts(text);
        }
    }

    /**
     * Both engines are stopped, whatever the play mode.
     */
    public void cancelTts() {
        offlineTts.cancelTts();
        onlineTts.cancelSpeak();
    }

    public void release() {
        offlineTts.release();
        onlineTts.release();
    }
}
