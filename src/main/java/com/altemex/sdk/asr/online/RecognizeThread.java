/*
 * Runs one online recognition session on its own thread. startAsr registers an audio buffer with
 * the recorder and starts the thread; run applies options to the native handle, starts the native
 * session, then loops feeding audio chunks to recognize and draining results after each chunk.
 * stopAsr sets stopRequested so the loop ends once no audio is left, stops the native session and
 * delivers a final batch of results; cancelAsr clears running so the loop and any drain end
 * without that final batch. The finally block in run stops and cancels the native session,
 * unregisters the buffer and closes the pcm file.
 */
package com.altemex.sdk.asr.online;

import android.text.TextUtils;

import cn.yunzhisheng.asr.JniUscClient;

import com.altemex.sdk.asr.audiosource.DynamicByteBuffer;
import com.altemex.sdk.asr.constant.AsrConstants;
import com.altemex.sdk.asr.handler.AsrHandler;
import com.altemex.sdk.asr.offline.OfflineAsrThread;
import com.altemex.sdk.asr.param.AsrParams;
import com.altemex.sdk.asr.param.AsrQueryParams;
import com.altemex.sdk.asr.param.AsrRequestParams;
import com.altemex.sdk.asr.param.AsrServerConfig;
import com.altemex.sdk.asr.record.RecordThread;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.PcmUtils;
import com.altemex.sdk.utils.SdkLogMgr;
import com.altemex.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class RecognizeThread extends Thread {
    private RecordThread recorder;
    private JniUscClient client;
    private DynamicByteBuffer audioBuffer;
    /**
     * True when the current loop pass has a chunk in readBuffer, from either the wake-up cache or
     * the recorder buffer.
     */
    private boolean hasAudio;
    private long nativeHandle = 0;
    /**
     * Both flags are volatile because stopAsr, cancelAsr and startAsr write them on the caller's
     * thread while run reads them.
     */
    private volatile boolean running = false;
    private volatile boolean stopRequested = false;
    /**
     * Cleared once the wake-up cache is drained, so later passes read only the recorder buffer.
     */
    private boolean oneShot = false;
    private String pcmFileName;
    private byte[] readBuffer;
    /**
     * Number of valid bytes in readBuffer for the current chunk.
     */
    private int bufferLength;
    private List<ResultItem> results;
    /**
     * formalText accumulates final segments and tempText holds the latest partial; the reported
     * text is their concatenation.
     */
    private String tempText;
    private String formalText;

    public RecognizeThread(JniUscClient client, long nativeHandle, boolean oneShot) {
        this.results = new ArrayList();
        this.audioBuffer = new DynamicByteBuffer(320000, false);
        this.hasAudio = false;
        this.bufferLength = 0;
        this.client = client;
        this.nativeHandle = nativeHandle;
        this.oneShot = oneShot;
        this.setPriority(MAX_PRIORITY);
        this.readBuffer = new byte[AsrParams.getAsrBufferSize()];
    }

    /**
     * Must run before client.start, as run does, so the native session starts with these options.
     */
    private void applyParams(boolean oneShot) {
        AsrRequestParams.setOneshotEnabled(oneShot);
        this.setIntOption(1015, AsrServerConfig.getServerType());
        SdkLogMgr.d("AltemexAsrEngine appkey: " + SdkConfig.getAppKey());
        this.setStringOption(9, SdkConfig.getAppKey());
        this.setStringOption(14, SdkConfig.getDeviceUdid());
        String asrRequestParams = AsrRequestParams.toParamString();
        SdkLogMgr.d("engineParam:" + asrRequestParams);
        setStringOption(34, asrRequestParams);
        String asrQueryParams = AsrQueryParams.toQueryString();
        SdkLogMgr.d("nluParam:" + asrQueryParams);
        setStringOption(201, asrQueryParams);
        setIntOption(1028, AsrRequestParams.getOpusCompressRatio());
        // The device UDID is also sent under a second key, but only when it is non-empty.
        if (!TextUtils.isEmpty(SdkConfig.getDeviceUdid())) {
            setStringOption(22, SdkConfig.getDeviceUdid());
        }
    }

    /**
     * Returns an empty string if building the JSON throws.
     */
    private static String buildDeviceTokenJson(String token) {
        String deviceValue = "";
        try {
            JSONObject json = new JSONObject();
            json.put("deviceToken", token);
            json.put("activateVersion", "v3.1");
            deviceValue = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceValue;
    }

    /**
     * The option helpers do nothing, or return an empty string, when there is no client or the
     * handle is zero.
     */
    private void setIntOption(int key, int value) {
        if (this.client != null && this.nativeHandle != 0) {
            this.client.setOptionInt(this.nativeHandle, key, value);
        }
    }

    private void setStringOption(int key, String value) {
        if (this.client != null && this.nativeHandle != 0) {
            this.client.setOptionString(this.nativeHandle, key, value);
        }
    }

    private String getOption(int key) {
        return this.client != null && this.nativeHandle != 0 ? this.client.getOptionValue(this.nativeHandle, key) : "";
    }

    /**
     * Drains every result the native session has ready. It reads a status and then a result string
     * until the status is NO_VALUE or running turns false. Results are forwarded raw, or rewritten
     * so the recognize field carries the accumulated text, and are then sent at once or collected
     * with their status type.
     */
    private void handleResult(boolean isLast) {
        String resultStatus;
        SdkLogMgr.pro("handleResult:" + isLast);
        this.results.clear();

        // During a stop, running stays true until run's finally block, so the final drain
        // completes; a cancel cuts it short.
        while (this.running) {
            resultStatus = this.client.getOptionValue(this.nativeHandle, 60);
            if (isLast) {
                SdkLogMgr.d("last feedBufferStatus:" + resultStatus);
            }

            if (AsrConstants.NO_VALUE.equals(resultStatus)) {
                break;
            }

            // Any exception while parsing or rewriting a result is swallowed, and only that result
            // is skipped; polling continues.
            try {
                String asrResult = this.getOption(61);
                SdkLogMgr.d("feedBufferStatus:" + resultStatus + ",asrResult:" + asrResult);
                if (AsrParams.isReturnOriginResult()) {
                    AsrHandler.callBackResult(3202, asrResult);
                } else {
                    JSONObject jsonObject = new JSONObject(asrResult);
                    // The check is on the raw string: when it contains the NLU key, the text field
                    // is copied into the recognize field and the accumulated text is left
                    // unchanged.
                    if (asrResult.contains(AsrConstants.KEY_NLU)) {
                        jsonObject.put(AsrConstants.KEY_ASR_RECOGNIZE,
                                jsonObject.getString(AsrConstants.KEY_TEXT));
                    } else {
                        // Example: with formalText "hello", a partial " wor" reports "hello wor";
                        // a following formal " world" makes formalText "hello world", clears
                        // tempText and reports "hello world".
                        if (AsrConstants.FORMAL_TYPE.equals(resultStatus)) {
                            this.formalText = this.formalText
                                    + jsonObject.getString(AsrConstants.KEY_ASR_RECOGNIZE);
                            this.tempText = "";
                        } else {
                            String temp = jsonObject.getString(AsrConstants.KEY_ASR_RECOGNIZE);
                            this.tempText = temp != null ? temp : "";
                        }

                        jsonObject.put(AsrConstants.KEY_ASR_RECOGNIZE,
                                this.formalText + this.tempText);
                    }

                    // With typed results, items are held until the loop ends so each can be tagged
                    // with its type and last flag.
                    if (AsrParams.isAsrResultWithType()) {
                        this.results.add(new ResultItem(resultStatus, jsonObject));
                    } else {
                        AsrHandler.callBackResult(3202, jsonObject.toString());
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (!AsrParams.isReturnOriginResult()) {
            if (this.results.size() > 0) {
                for (int i = 0; i < this.results.size(); ++i) {
                    ResultItem item = this.results.get(i);
                    try {
                        JSONObject json = item.getResult();
                        json.put(AsrConstants.KEY_TYPE, item.getType());
                        // Only the final item of the final drain can be marked last, and only if
                        // it is formal. For example, [partial, formal] marks the second item,
                        // while [formal, partial] marks none.
                        json.put(AsrConstants.KEY_LAST, isLast && i == this.results.size() - 1
                                && AsrConstants.FORMAL_TYPE.equals(item.getType()));
                        AsrHandler.callBackResult(3202, json.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (isLast) {
                AsrHandler.callBackResult(3202, AsrConstants.ERROR_JSON_TEMPLATE);
            }
        }
    }

    @Override
    public final void run() {
        super.run();
        // startRet stays -1 until the native start returns; cleanup stops and cancels only when it
        // is 0. needStop records whether the stop path has already called stop.
        int startRet = -1;
        boolean needStop = true;

        try {
            SdkLogMgr
                    .d("tr address:" + AsrServerConfig.getHost() + ":" + AsrServerConfig
                            .getPort());
            SdkLogMgr.d("createNative:" + this.nativeHandle);
            if (this.nativeHandle != 0L) {
                this.applyParams(this.oneShot);
                this.formalText = "";
                this.tempText = "";
                startRet = this.client.start(this.nativeHandle);
                // The session id is read after start, reported, and used in the pcm file name:
                // date string, "-", id, ".pcm".
                String sessionId = this.getOption(21);
                AsrHandler.callBackSessionId(sessionId);
                SdkLogMgr.d("sessionId:" + sessionId + ",startRet:" + startRet);
                this.pcmFileName = StringUtils.getDateStr() + "-" + sessionId + ".pcm";

                while (true) {
                    if (!this.running) {
                        break;
                    }

                    this.hasAudio = false;
                    int recognizeCode;
                    // Cached wake-up audio is fed before the live record buffer.
                    if (this.oneShot) {
                        SdkLogMgr.d(
                                "wakeUpCache:" + OfflineAsrThread.getDynamicByteStack().getSize
                                        ());
                        this.bufferLength = OfflineAsrThread.getDynamicByteStack()
                                .getBuffer(this.readBuffer, this.readBuffer.length);
                        // A read of zero or fewer bytes clears oneShot for good, so the cache is
                        // not read again in this session.
                        if (this.bufferLength > 0) {
                            this.hasAudio = true;
                        } else {
                            this.oneShot = false;
                        }
                    }

                    if (!this.hasAudio) {
                        this.hasAudio = this.audioBuffer
                                .getBuffer(this.readBuffer, this.readBuffer.length);
                        // A successful read from the recorder buffer fills all of readBuffer, so
                        // the chunk length is its full length.
                        if (this.hasAudio) {
                            this.bufferLength = this.readBuffer.length;
                        }
                    }

                    if (this.hasAudio) {
                        recognizeCode = this.client.recognize(this.nativeHandle, this.readBuffer,
                                this.bufferLength);
                        PcmUtils.savePcm(this.pcmFileName, this.readBuffer, this.bufferLength,
                                AsrParams.isSaveRecord());
                        SdkLogMgr.pro("recognizeCode:" + recognizeCode);
                        // A non-positive code is reported as an error and ends the loop; the
                        // finally block still cleans up.
                        if (recognizeCode <= 0) {
                            SdkLogMgr.e("recognizeCode:" + recognizeCode);
                            AsrHandler.callBackError(recognizeCode);
                            break;
                        }

                        // Code 5 raises an extra event, but feeding continues.
                        if (recognizeCode == 5) {
                            SdkLogMgr.d("send server vad stop");
                            AsrHandler.callBackEvent(3205);
                        }

                        this.handleResult(false);
                        continue;
                    } else if (this.stopRequested) {
                        SdkLogMgr.e("juc.stop start:" + startRet);
                        if (startRet == 0) {
                            this.client.stop(this.nativeHandle);
                            needStop = false;
                        }
                        SdkLogMgr.e("juc.stop end:" + startRet);
                        this.handleResult(true);
                        break;
                    }

                    try {
                        // The short sleep keeps the loop from spinning while it waits for audio.
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                SdkLogMgr.d("juc.cancel start:" + startRet + ",needStop:" + needStop);
                if (startRet == 0) {
                    if (needStop) {
                        this.client.stop(this.nativeHandle);
                        SdkLogMgr.d("juc.stop end2");
                    }

                    this.client.cancel(this.nativeHandle);
                    SdkLogMgr.d("juc.cancel end");
                }

                this.running = false;
                // Unregistering the buffer stops the recorder from filling it after the session
                // ends; recorder is set by startAsr before the thread starts.
                this.recorder.removeRecordBuffer(this.audioBuffer);
                PcmUtils.closePcm(this.pcmFileName, AsrParams.isSaveRecord());
                SdkLogMgr.d("juc.cancel end2");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does nothing if the thread is no longer running. Otherwise it waits up to 3 s, and the event
     * is sent even if the join timed out.
     */
    public final void cancelAsr() {
        if (this.running) {
            this.running = false;
            SdkLogMgr.d("online cancelAsr");

            try {
                this.join(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            SdkLogMgr.d("online cancelAsr join end");
            AsrHandler.callBackEvent(3204);
        }
    }

    /**
     * Like cancelAsr, but it lets the loop finish the buffered audio and deliver the final results
     * before it ends.
     */
    public final void stopAsr() {
        if (this.running) {
            this.stopRequested = true;
            SdkLogMgr.d("online stopAsr");

            try {
                this.join(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            SdkLogMgr.d("online stopAsr join end");
            AsrHandler.callBackEvent(3204);
        }
    }

    public final boolean startAsr(RecordThread recorder) {
        SdkLogMgr.d("online startAsr");
        this.recorder = recorder;
        // The buffer is cleared and registered before the thread starts so the audio is captured
        // from the start. running is set first so the loop does not exit at once. A second call
        // throws, since start works only once per Thread.
        this.audioBuffer.clear();
        this.recorder.addRecordBuffer(this.audioBuffer);
        this.running = true;
        this.stopRequested = false;
        this.start();
        AsrHandler.callBackEvent(3203);
        return true;
    }
}
