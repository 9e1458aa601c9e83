/*
 * Manages one native recognition client for online speech recognition. init creates the native
 * handle from the configured host and port, and on success records a memo describing the audio
 * source and requests a device token. startAsr runs one RecognizeThread per session, sharing the
 * client and handle with it. stopAsr and cancelAsr end that session and clear the reference, so
 * another session can start. release cancels any session and destroys the handle, so init must be
 * called again before further use.
 */
package com.altemex.sdk.asr.online;

import cn.yunzhisheng.asr.JniUscClient;

import com.altemex.device.DeviceHttpUtils;
import com.altemex.sdk.asr.audiosource.IAudioSource;
import com.altemex.sdk.asr.audiosource.JniAudioSource;
import com.altemex.sdk.asr.param.AsrServerConfig;
import com.altemex.sdk.asr.record.RecordThread;
import com.altemex.sdk.utils.SdkLogMgr;

public final class AsrEngine {
    /**
     * Shared with every RecognizeThread created here; the handle it returns is stored in
     * nativeHandle.
     */
    private JniUscClient client = new JniUscClient();
    private RecognizeThread recognizer;
    /**
     * Zero means not initialized or already released; startAsr refuses to run while it is zero.
     */
    private long nativeHandle = 0L;

    public final boolean init(IAudioSource audioSource) {
        this.nativeHandle = this.client
                .createNative(AsrServerConfig.getHost(), AsrServerConfig.getPort());
        // A zero handle is treated as failure: no memo is set, no token is requested, and init
        // returns false.
        if (this.nativeHandle != 0L) {
            String memoInfo = null;
            // Memo examples: a JniAudioSource gives "ssp:" plus its board version; any other
            // source gives its simple class name; a null source gives "androidRecord".
            if (audioSource != null && audioSource instanceof JniAudioSource) {
                memoInfo = "ssp:" + audioSource.get4MicBoardVersion();
                SdkLogMgr.d("4mic HAL Version:" + memoInfo);
            } else if (audioSource != null) {
                memoInfo = audioSource.getClass().getSimpleName();
            } else {
                memoInfo = "androidRecord";
            }
            DeviceHttpUtils.setMemo(memoInfo);
            DeviceHttpUtils.getDeviceToken();
        }
        return this.nativeHandle != 0L;
    }

    public final boolean startAsr(RecordThread recorder, boolean oneShot) {
        SdkLogMgr.d("startAsr");
        // Only one session at a time; a caller must stop or cancel before starting again.
        if (this.recognizer != null) {
            SdkLogMgr.d("double startAsr");
            return false;
        } else if (this.nativeHandle == 0L) {
            return false;
        } else {
            // A fresh thread is needed for every session because a Java Thread can be started only
            // once.
            this.recognizer = new RecognizeThread(this.client, this.nativeHandle, oneShot);
            return this.recognizer.startAsr(recorder);
        }
    }

    public final void cancelAsr() {
        SdkLogMgr.d("cancelAsr");
        if (this.recognizer != null) {
            try {
                this.recognizer.cancelAsr();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reference is cleared even if cancelling throws, so the next startAsr is not
                // blocked.
                this.recognizer = null;
            }
        }
    }

    public final void stopAsr() {
        SdkLogMgr.d("stopAsr");
        if (this.recognizer != null) {
            try {
                this.recognizer.stopAsr();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.recognizer = null;
            }
        }
    }

    public final void release() {
        // The session is cancelled first so the recognition thread has stopped using the handle
        // before it is destroyed.
        this.cancelAsr();
        try {
            if (this.nativeHandle != 0L) {
                this.client.destroyNative(this.nativeHandle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Resetting to zero makes startAsr fail until init runs again and keeps a second
            // release from destroying the handle twice.
            this.nativeHandle = 0L;
        }
    }
}
