/*
 * Runs offline speech recognition on its own thread, feeding recorded audio blocks to the native
 * engine and turning its results into either plain recognition callbacks or wake-up events.
 * startAsr configures and starts the engine, registers a shared buffer with the recording thread
 * and starts the loop in run; cancelAsr stops the loop, waits for it, then stops the engine. In
 * wake-up mode every block is also appended to two static stacks, so that after a hit
 * dealWakeUpLength can cut the wake-word audio back out of them. Main wake words go through a
 * three-state machine (activate, suspect, sleep) whose thresholds and timeouts decide acceptance,
 * with an "enhance" retry and an online check as fallbacks. The static buffer, stacks and last
 * wake-up time are shared by every instance, so only one instance should run at a time.
 */
package com.altemex.sdk.asr.offline;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.altemex.vpr.lib.VPRResult;
import cn.yunzhisheng.asrfix.JniAsrFix;

import com.altemex.utils.FileUtils;
import com.altemex.sdk.asr.audiosource.DynamicByteBuffer;
import com.altemex.sdk.asr.audiosource.DynamicByteStack;
import com.altemex.sdk.asr.record.RecordThread;
import com.altemex.sdk.asr.handler.AsrHandler;
import com.altemex.sdk.asr.param.AsrParams;
import com.altemex.sdk.asr.param.AsrRequestParams;
import com.altemex.sdk.asr.param.AsrRuntimeParams;
import com.altemex.sdk.utils.PcmUtils;
import com.altemex.sdk.utils.SdkLogMgr;
import com.altemex.sdk.utils.StringUtils;
import com.altemex.upload.UploadWakeUpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OfflineAsrThread extends Thread {
    public static final String WAKE_UP_TAG = "wakeup";
    /**
     * Byte count of audio read while enhance mode is on; once it is reached and the engine gives a
     * non-2 result, enhance mode ends. With a 3200-byte read buffer, for example, that is 50
     * blocks.
     */
    private static final int ENHANCE_WAKE_UP_DATA_LIMIT = 160000;
    /**
     * Static, so every instance reads the same buffer; startAsr clears it and registers it with
     * the recording thread, and cancelAsr unregisters it.
     */
    private static DynamicByteBuffer dynamicByteBuffer = new DynamicByteBuffer(
            320 * 1000, false);
    // for getting detect audio data for wake up
    private static List<DynamicByteStack> dynamicByteStackList = new ArrayList<DynamicByteStack>();
    /**
     * Elapsed-realtime stamp of the last accepted wake-up, kept static so the next thread can
     * resume in the suspect state; 0 means none yet.
     */
    private static long sLastWakeUpTime = 0L;

    static {
        // Index 0 is read by this class when oneShot drains earlier audio; index 1 is handed out
        // through getDynamicByteStack. Both receive the same blocks.
        dynamicByteStackList.add(new DynamicByteStack(320 * 1000, false));
        dynamicByteStackList.add(new DynamicByteStack(320 * 1000, false));
    }

    /**
     * Volatile because cancelAsr clears it on another thread and run polls it on every pass.
     */
    private volatile boolean isRun = false;
    private JniAsrFix jniAsrFix;
    private RecordThread altemexRecordThread;
    private String offlinePcmName;
    private byte[] audioBuffer;
    private byte[] wakeUpBuffer;
    private byte[] wakeUpBufferLong;
    /**
     * Bytes fed to the engine since run began; converted to time, it marks "now" on the engine's
     * clock for the delay sums.
     */
    private long dealAudioLength = 0L;
    private boolean isWakeUp = false;
    private WakeUpState activateState = new ActivateState();
    private WakeUpState sleepState = new SleepState();
    private WakeUpState suspectState = new SuspectState();
    /**
     * The current state; each of the three instances keeps its own timestamp and enhance flag, so
     * switching does not lose them.
     */
    private WakeUpState wakeUpState;
    /**
     * Counts bytes read while enhance mode is on; reset when enhance mode is entered or when it
     * hits the limit.
     */
    private int enhanceDataSize = 0;
    /**
     * When true, run first drains stack 0 before reading live audio; cleared for good once that
     * stack yields nothing.
     */
    private boolean oneShot;
    public OfflineAsrThread(JniAsrFix jniAsrFix, boolean oneShot) {
        super();
        this.jniAsrFix = jniAsrFix;
        this.oneShot = oneShot;
        // Each pass reads at most this many bytes; the size comes from AsrParams, not from the
        // engine.
        audioBuffer = new byte[AsrParams.getWakeUpBufferSize()];
        // Maximum priority keeps the engine fed so the shared buffer does not back up.
        setPriority(Thread.MAX_PRIORITY);
    }

    public static DynamicByteStack getDynamicByteStack() {
        return dynamicByteStackList.get(1);
    }

    private static DynamicByteStack getDynamicByteStackSelf() {
        return dynamicByteStackList.get(0);
    }

    /**
     * Cuts the last utterance out of both stacks. The engine reports start and end on its time
     * axis; the delay is the audio fed after the end. Example: 10000 units fed, start 8800, end
     * 9500 gives an utterance of 700 and a delay of 500.
     */
    private void dealWakeUpLength(WakeUpWord wakeUpWord) {
        int startTime = jniAsrFix.UalOFAGetOptionInt(101);
        wakeUpWord.setUtteranceStartTime(startTime);
        int endTime = jniAsrFix.UalOFAGetOptionInt(102);
        wakeUpWord.setUtteranceEndTime(endTime);
        int utteranceTimeLen = (endTime - startTime);

        wakeUpWord.setUtteranceTime(utteranceTimeLen);

        // Delay = time of all audio fed so far minus the reported end time; this rests on
        // dealAudioLength having counted every byte given to the engine.
        int delayTimeLen = PcmUtils.pcmLenToTime(dealAudioLength, 16000) - endTime;
        wakeUpWord.setDelayTime(delayTimeLen);

        int delayLength = PcmUtils.pcmTimeToLen(delayTimeLen,
                16000);
        int utteranceByteLen = PcmUtils.pcmTimeToLen(utteranceTimeLen, 16000);

        // Cleared so that only the first stack in the list (index 0) supplies the copies below;
        // the second stack still gets its start moved and, in mode 1, its bytes blanked.
        wakeUpBuffer = null;
        wakeUpBufferLong = null;

        for (DynamicByteStack dynamicByteStack : dynamicByteStackList) {
            // Walks back from the stack's tail over the delay and the utterance, so start lands on
            // the first byte of the wake word.
            dynamicByteStack.setStart(dynamicByteStack.getTail()
                    - utteranceByteLen - delayLength);
            if (wakeUpBuffer == null) {
                // The short copy holds just the wake word and is the input for voiceprint
                // identification.
                wakeUpBuffer = dynamicByteStack.copyBuffer(
                        dynamicByteStack.getStart(), utteranceByteLen);
                AsrRuntimeParams.setWakeUpBuffer(wakeUpBuffer);
                SdkLogMgr.d("wakeUpBuffer:" + wakeUpBuffer);
            }

            if (wakeUpBufferLong == null) {
                // The long copy starts 500 time units before the word and spans 700 more than the
                // word, so it keeps 200 units after it; it goes to the online check and to upload.
                wakeUpBufferLong = dynamicByteStack
                        .copyBuffer(
                                dynamicByteStack.getStart()
                                        - PcmUtils
                                        .pcmTimeToLen(
                                                500,
                                                16000),
                                PcmUtils.pcmTimeToLen(
                                        700,
                                        16000)
                                        + utteranceByteLen);
                AsrRuntimeParams.setWakeUpBufferLong(wakeUpBufferLong);
                SdkLogMgr.d("wakeUpBufferLong:" + wakeUpBufferLong);
            }

            // mode 1 blanks the wake up word audio in the stack
            if (AsrRequestParams.getWakeUpAudioMode() == 1) {
                dynamicByteStack.memSet((byte) 0, dynamicByteStack.getStart(), utteranceByteLen);
            }
        }

        SdkLogMgr.d("utteranceStartTime:"
                + startTime
                + ",utteranceEndTime:"
                + endTime
                + ",utteranceTime:"
                + utteranceTimeLen
                + ",delayTime:"
                + delayTimeLen
                + ",isNeedUseVprIdentify:"
                + AsrParams.isNeedUseVprIdentify());
    }

    /**
     * resultCode is always 2 here, since run only calls this method on that engine result. Outside
     * wake-up mode, empty text is dropped and other text is passed on with callback code 3213.
     */
    private void throwOfflineResult(String text, int resultCode) {
        if (isWakeUp()) {
            handleWakeUpResult(text, resultCode);
        } else {
            if (!TextUtils.isEmpty(text)) {
                AsrHandler.callBackResult(3213,
                        text);
            }
        }
    }

    /**
     * handle offline result
     *
     * @param result    local asr result
     * @param resultCode asr engine result
     */
    private void handleWakeUpResult(String result, int resultCode) {
        // The engine text is expected as a tagged word line followed by a score line, e.g. "<s>a
        // b</s>\n0.85" gives word "ab" and score 0.85; one line alone is ignored.
        String[] wakeUpResult = result.split("\n");
        if (wakeUpResult.length <= 1) {
            return;
        }
        try {
            // A second line that is not a number throws here and is only printed, so that result
            // is silently dropped.
            WakeUpWord wakeUpWord = new WakeUpWord(getResult(result),
                    Double.parseDouble(wakeUpResult[1]));
            // wake up word may be empty
            if (TextUtils.isEmpty(wakeUpWord.getWakeUpWord())) {
                return;
            }

            if (isWakeUpSuccess(resultCode, wakeUpWord)) {
                handleWakeUpResult(wakeUpWord);
            } else {
                SdkLogMgr.kws("offline_result:[wakeup_normal]#####command["
                        + wakeUpWord + "]#####score["
                        + wakeUpWord.getLocalScore() + "]");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Words in the configured wake-up word list use the state machine; any other word is a command
     * word judged by one fixed score.
     */
    private boolean isWakeUpSuccess(int resultCode, WakeUpWord wakeUpWord) {
        boolean isSuccess;
        if (isMainWakeUp(wakeUpWord.getWakeUpWord())) {
            // main wake up word processing
            wakeUpState.checkAndSwitchState();
            isSuccess = wakeUpState.isWakeUpSuccess(resultCode, wakeUpWord);
        } else {
            // cmd wake up word processing
            isSuccess = isCmdWakeUpResult(wakeUpWord);
        }

        return isSuccess;
    }

    /**
     * cmd wake up word processing
     */
    private boolean isCmdWakeUpResult(WakeUpWord wakeUpWord) {
        boolean isSuccess;
        // Inclusive test: a score equal to the command threshold counts as a hit.
        if (wakeUpWord.getLocalScore() >= AsrRuntimeParams.getCmdWakeUpScore()) {
            isSuccess = true;
            SdkLogMgr.d("cmd wakeUp Word score >= cmdWakeUpScore");
        } else {
            isSuccess = false;
            SdkLogMgr.d("cmd wakeUp Word score < cmdWakeUpScore");
        }
        return isSuccess;
    }

    /**
     * Fills the audio buffers first because the online check needs wakeUpBufferLong; it also sets
     * the net score, which handleWakeUpResult later reads to skip a second cut.
     */
    private boolean getNetWakeUpResult(WakeUpWord wakeUpWord) {
        dealWakeUpLength(wakeUpWord);
        boolean isSuccess = false;
        OnlineCheckResult checkResult = OnlineWakeUpCheck.onlineCheckWakeUp(wakeUpBufferLong,
                wakeUpWord.getWakeUpWord(), wakeUpWord.getLocalScore());
        // Returns false on a null reply, a missing score, or a score that does not parse; a valid
        // score is stored on the word even when it is too low.
        if (checkResult != null && checkResult.getRet() != null) {
            try {
                double netScore = Double.parseDouble(checkResult.getRet().getScore());
                wakeUpWord.setNetWakeUpScore(netScore);
                // Strictly greater: a net score equal to the threshold is rejected.
                if (netScore > AsrRuntimeParams.getOnlineWakeWordScore()) {
                    isSuccess = true;
                    SdkLogMgr.d("main wakeUp Word score >= wakeUpScoreOnline");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isSuccess;
    }

    /**
     * main wake up word processing
     */
    private void handleWakeUpResult(WakeUpWord wakeUpWord) {
        String wakeUpResult;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("score", wakeUpWord.getLocalScore());
            jsonObject.put("netScore", wakeUpWord.getNetWakeUpScore());
            jsonObject.put("wakeUpResult", wakeUpWord.getWakeUpWord());
            AsrRequestParams.setLastWakeUpWord(wakeUpWord.getWakeUpWord());

            // Fills the buffers for this result unless the online check, the only setter of the
            // net score, already did; a second run would copy the audio that mode 1 blanked.
            if (wakeUpWord.getNetWakeUpScore() == 0) {
                dealWakeUpLength(wakeUpWord);
            }

            // Passes the utterance length and delay so the recording thread can locate the word in
            // its own data.
            calc4micDoa(wakeUpWord.getUtteranceTime(), wakeUpWord.getDelayTime());

            // Voiceprint runs only for main words, and only when it is enabled and an engine
            // exists; it adds vprName and vprScore to the same JSON before it is turned into text.
            if (isUsingVprIdentify()
                    && isMainWakeUp(wakeUpWord.getWakeUpWord())) {
                wakeUpWithVpr(jsonObject);
            }

            wakeUpResult = jsonObject.toString();
            SdkLogMgr.kws("KWS#####offline_result:[wakeup_normal]#####command["
                    + wakeUpWord
                    + "]#####score["
                    + wakeUpWord.getLocalScore()
                    + "]#####"
                    + wakeUpResult);

            AsrHandler.callBackResult(3201, wakeUpResult);
            // Uploads the long clip, so the audio includes the margin around the word.
            if (AsrParams.isUploadWakeUpWord()) {
                UploadWakeUpUtils.uploadWakeUpWord(wakeUpBufferLong,
                        wakeUpWord.getWakeUpWord(), wakeUpWord.getLocalScore(),
                        AsrRuntimeParams.getOfflineEngineVersion());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void calc4micDoa(int length, int delayTime) {
        // Skipped with no recording thread set, or when it reports no direction work is needed.
        if (altemexRecordThread != null && altemexRecordThread.isNeedDoa()) {
            SdkLogMgr.d("start calc doa, utteranceTime: "
                    + length + " , delayTime: " + delayTime);
            altemexRecordThread.set4MicUtteranceTimeLen(length);
            altemexRecordThread.set4MicDelayTime(delayTime);
            altemexRecordThread.calc4MicDoaResult();
        }
    }

    private void wakeUpWithVpr(JSONObject jsonObject) {
        String name;
        float score;
        try {
            SdkLogMgr.d("start wakeup vpr");
            // Identifies on the short clip, the word alone, cut earlier in this same call.
            VPRResult vprResult = AsrRuntimeParams.getVprEngine().identifyUser(
                    wakeUpBuffer);
            // A negative identification result means no match, so name and score are left out of
            // the JSON.
            if (vprResult != null
                    && vprResult.getIdentification_result() >= 0) {
                if (AsrParams.isSaveRecord()) {
                    FileUtils.writeBytes(PcmUtils.PCM_PATH
                            + "vpr_" + UUID.randomUUID().toString()
                            + ".pcm", wakeUpBuffer);
                }
                int identifyResult = vprResult.getIdentification_result();
                // The non-negative result is used as an index into the registered user list.
                name = AsrRuntimeParams.getVprEngine().getVprRegisterList()
                        .get(identifyResult).getName();
                score = vprResult.getScore();

                jsonObject.put("vprName", name);
                jsonObject.put("vprScore", score);
            }
            SdkLogMgr.d("end wakeup vpr");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private boolean isUsingVprIdentify() {
        return AsrParams.isNeedUseVprIdentify()
                && AsrRuntimeParams.getVprEngine() != null;
    }

    /**
     * Exact match against the configured list, after getResult has removed spaces.
     */
    private boolean isMainWakeUp(String resultWord) {
        List<String> wakeupWordList = AsrRuntimeParams.getWakeUpWordList();
        return wakeupWordList.contains(resultWord);
    }

    private String getResult(String result) {
        try {
            // Greedy: with several tagged groups on one line, group 1 runs from the first opening
            // tag to the last closing tag.
            Pattern p = Pattern.compile("<s>(.+)</s>");
            Matcher matcher = p.matcher(result);
            if (matcher.find()) {
                return matcher.group(1).replace(" ", "");
            }
        } catch (Exception e) {
        }
        // No tagged text, or a failure, gives an empty word, which handleWakeUpResult then
        // ignores.
        return "";
    }

    @Override
    public void run() {
        super.run();
        // Reset so the delay sums in dealWakeUpLength and isEnterEnhanceWakeUp use this engine
        // session's clock. Example for the check below: wake-up interval 5 s, last wake-up 3000 ms
        // ago, 3000 < 5000, so the thread starts in suspect.
        dealAudioLength = 0L;
        boolean isGetData = false;
        int size = 0;
        SdkLogMgr.d("sLastWakeUpTime: " + sLastWakeUpTime
                + " ,current time: " + SystemClock.elapsedRealtime()
                + " ,current interval: " + AsrRuntimeParams.getWakeUpInterval());
        // A new thread started within getWakeUpInterval() seconds of the previous wake-up resumes
        // in the suspect state and carries the old time into the activate state, so the activate
        // window keeps counting from the real last wake-up.
        if (sLastWakeUpTime > 0L
                && (SystemClock.elapsedRealtime() - sLastWakeUpTime) < (AsrRuntimeParams
                .getWakeUpInterval() * 1000)) {
            // Activate keeps the real last wake-up time, so a later return from suspect measures
            // the sleep interval from it rather than from now.
            activateState.setLastWakeUpTime(sLastWakeUpTime);
            switchToSuspect();
        } else {
            switchToActivate();
        }

        while (isRun) {
            isGetData = false;
            // Drains stack 0 in chunks first; size may be smaller than the buffer, and a size of 0
            // or less ends draining for the life of the thread.
            if (oneShot) {
                size = getDynamicByteStackSelf().getBuffer(audioBuffer,
                        audioBuffer.length);
                if (size > 0) {
                    isGetData = true;
                } else {
                    oneShot = false;
                }
            }
            if (!isGetData) {
                // The live buffer reports only success, so a hit is taken as a full block.
                isGetData = dynamicByteBuffer.getBuffer(audioBuffer,
                        audioBuffer.length);
                if (isGetData) {
                    size = audioBuffer.length;
                }
            }
            SdkLogMgr.pro("offlineAsrThread:" + isGetData + ",audioBuffer:"
                    + audioBuffer.length + ",size:" + size + ",head:"
                    + dynamicByteBuffer.getHead() + ",tail:"
                    + dynamicByteBuffer.getTail());
            if (isGetData) {
                PcmUtils.savePcm(offlinePcmName, audioBuffer, size,
                        AsrParams.isSaveRecord());
                if (isWakeUp()) {
                    // Only wake-up mode keeps history in the stacks; the wake-word cut depends on
                    // these appends matching exactly what the engine saw.
                    for (DynamicByteStack dynamicByteStack : dynamicByteStackList) {
                        dynamicByteStack.addBuffer(audioBuffer,
                                size);
                    }
                }

                // Counts before recognition, so the block that ends enhance mode is already
                // included.
                calculateEnhanceDataSize();
                // The engine is fed only the size bytes this pass got, so a short one-shot drain
                // passes on no stale bytes from the previous block.
                int asrResult = jniAsrFix.UalOFARecognize(audioBuffer,
                        size);
                // Must grow by exactly the bytes fed, or the delay sums drift away from the
                // engine's times.
                dealAudioLength += size;
                if (asrResult == 2) {
                    String text = jniAsrFix.UalOFAGetResult();

                    if (isWakeUp()) {
                        SdkLogMgr.d("partial_result:" + text
                                + ",code:" + asrResult);
                    } else {
                        SdkLogMgr.d("partial_result2:" + text
                                + ",code:" + asrResult);
                    }
                    throwOfflineResult(text, asrResult);
                } else {
                    // Enhance mode ends only on these non-2 results; a result never resets it, so
                    // the limit is checked against the running total.
                    resetEnhanceDataSize();
                    continue;
                }
            } else {
                try {
                    // With no data the loop sleeps 10 ms instead of spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts whole buffer lengths, not size, and writes each enhance block to a dated file when
     * record saving is on.
     */
    private void calculateEnhanceDataSize() {
        if (wakeUpState.isEnhanceWakeUp()) {
            enhanceDataSize = enhanceDataSize + audioBuffer.length;
            String path = StringUtils.getDateStr() + "-enhance.pcm";
            PcmUtils.savePcm(path, audioBuffer, audioBuffer.length, AsrParams.isSaveRecord());
        }
    }

    private void resetEnhanceDataSize() {
        // Example: at 160000 bytes or more the flag is cleared, which also lets
        // checkAndSwitchState time states out again.
        if (enhanceDataSize >= ENHANCE_WAKE_UP_DATA_LIMIT) {
            SdkLogMgr.d(" already read enhance wake up data length: " + enhanceDataSize);
            SdkLogMgr.d(" enhance data over upper limit");
            wakeUpState.setEnhanceWakeUp(false);
            enhanceDataSize = 0;
            SdkLogMgr.d(" reset enhance wake up state: false");
        }
    }

    /**
     * Does nothing if the thread is not running, so a second call is harmless; it must come from
     * another thread, because join waits for run to leave its loop.
     */
    public void cancelAsr() {
        SdkLogMgr.d("offlineAsrThread cancelAsr:" + isRun);
        if (!isRun) {
            return;
        }
        isRun = false;
        try {
            // Waiting for the loop to end first means the engine is not stopped while a block is
            // still being recognized.
            join();
            jniAsrFix.UalOFAStop();
            altemexRecordThread.removeRecordBuffer(dynamicByteBuffer);
            PcmUtils.closePcm(offlinePcmName, AsrParams.isSaveRecord());
            String path = StringUtils.getDateStr() + "-enhance.pcm";
            PcmUtils.closePcm(path, AsrParams.isSaveRecord());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even on failure; the states are nulled, so this instance cannot process results
            // again.
            clearState();
            // Appends the audio the loop never read, so the stacks end at the same point as the
            // recording.
            byte[] lastBuffer = dynamicByteBuffer.getLastBuffer();
            if (lastBuffer != null && lastBuffer.length > 0) {
                SdkLogMgr.d("lastBuffer:" + lastBuffer.length);
                if (isWakeUp()) {
                    for (DynamicByteStack dynamicByteStack : dynamicByteStackList) {
                        dynamicByteStack.addBuffer(lastBuffer,
                                lastBuffer.length);
                    }
                }
            }
        }
    }

    private void clearState() {
        wakeUpState = null;
        activateState = null;
        sleepState = null;
        suspectState = null;
    }

    /**
     * Must be called once, before any other use: it sets isRun before start() so the loop does not
     * exit at once, and calls UalOFAStart before the thread feeds audio. It always returns true.
     */
    public boolean startAsr(boolean isWakeUp, String grammarName,
                            RecordThread altemexRecordThread) {
        this.isWakeUp = isWakeUp;
        this.altemexRecordThread = altemexRecordThread;
        // Clearing before registering drops audio left over from an earlier session in the shared
        // buffer.
        dynamicByteBuffer.clear();
        altemexRecordThread.addRecordBuffer(dynamicByteBuffer);

        offlinePcmName = StringUtils.getDateStr() + "-" + grammarName
                + ".pcm";

        isRun = true;

        // The model comes from the wake-up or recognition setting, chosen by mode.
        int modelId = 0;
        if (isWakeUp()) {
            modelId = AsrRuntimeParams.getWakeUpModelId();
        } else {
            modelId = AsrRuntimeParams.getAsrModelId();
        }

        SdkLogMgr.d("offlineAsrThread startAsr:"
                + grammarName
                + ",modelId:"
                + modelId
                + ",languageOption:"
                + jniAsrFix.UalOFASetOptionInt(800,
                AsrRuntimeParams.getOfflineLanguage()));

        SdkLogMgr.d("isOfflineFrontAndBackVoice:" + AsrRuntimeParams.isOfflineFrontAndBackVoice());

        // Options 125 and 126 are always set together, both 1 or both 0.
        if (AsrRuntimeParams.isOfflineFrontAndBackVoice()) {
            jniAsrFix.UalOFASetOptionInt(125, 1);
            jniAsrFix.UalOFASetOptionInt(126, 1);
        } else {
            jniAsrFix.UalOFASetOptionInt(125, 0);
            jniAsrFix.UalOFASetOptionInt(126, 0);
        }

        jniAsrFix.UalOFAStart(grammarName, modelId);
        start();
        return true;
    }

    private boolean isWakeUp() {
        return isWakeUp;
    }

    /**
     * Stamps both the state and the static time, so a new thread started soon after resumes in
     * suspect.
     */
    private void switchToActivate() {
        wakeUpState = activateState;
        long time = SystemClock.elapsedRealtime();
        wakeUpState.setLastWakeUpTime(time);
        sLastWakeUpTime = time;
        wakeUpState.setEnhanceWakeUp(false);
        SdkLogMgr.d("switch to activate state, last wake up time: " + time);
    }

    /**
     * Leaves the timestamp alone; sleep has no timeout of its own.
     */
    private void switchToSleep() {
        wakeUpState = sleepState;
        wakeUpState.setEnhanceWakeUp(false);
        SdkLogMgr.d("switch to sleep state! ");
    }

    /**
     * The stamp marks when suspect was entered, which drives suspect's own timeout; the activation
     * time lives in activateState.
     */
    private void switchToSuspect() {
        wakeUpState = suspectState;
        long time = SystemClock.elapsedRealtime();
        wakeUpState.setLastWakeUpTime(time);
        wakeUpState.setEnhanceWakeUp(false);
        SdkLogMgr.d("switch to suspect state, last suspect time: " + time);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so any checked Throwable escapes
        // undeclared; the return type lets callers write "throw".
        throw (T) thrown;
    }

    abstract class WakeUpState {

        private boolean isEnhanceWakeUp = false;
        private long lastWakeUpTime;

        long getLastWakeUpTime() {
            return lastWakeUpTime;
        }

        void setLastWakeUpTime(long lastWakeUpTime) {
            this.lastWakeUpTime = lastWakeUpTime;
        }

        boolean isEnhanceWakeUp() {
            return isEnhanceWakeUp;
        }

        void setEnhanceWakeUp(boolean isEnhanceWakeUp) {
            this.isEnhanceWakeUp = isEnhanceWakeUp;
        }

        /**
         * Enters enhance mode at most once per episode. Since resultCode is always 2 here, the
         * first below-threshold main word enters it and returns true, and the next one is handled
         * by each state's fallback.
         */
        boolean isEnterEnhanceWakeUp(int resultCode) {
            if (!isEnhanceWakeUp
                    && resultCode == 2) {
                setEnhanceWakeUp(true);
                // Restarts the byte count that later ends enhance mode after
                // ENHANCE_WAKE_UP_DATA_LIMIT.
                enhanceDataSize = 0;
                int utteranceStartTime = jniAsrFix.UalOFAGetOptionInt(101);

                int utteranceEndTime = jniAsrFix.UalOFAGetOptionInt(102);

                int delayTimeLen = PcmUtils.pcmLenToTime(dealAudioLength,
                        16000)
                        - utteranceEndTime;
                calc4micDoa(utteranceEndTime - utteranceStartTime, delayTimeLen);
                // Tells the recording thread to try its dual wake-up path on the direction just
                // computed.
                altemexRecordThread.set4MicDualWakeup(1);
                return true;
            }

            return false;
        }

        public abstract boolean isWakeUpSuccess(int resultCode, WakeUpWord wakeUpWord);

        public abstract void checkAndSwitchState();
    }

    /**
     * Active state: a word wakes the device when its local score reaches the wake-up score.
     * After a failed enhance attempt, it may ask the online check.
     */
    class ActivateState extends WakeUpState {

        @Override
        public boolean isWakeUpSuccess(int resultCode, WakeUpWord wakeUpWord) {
            boolean isSuccess;

            if (isWakeUpSuccess(wakeUpWord)) {
                SdkLogMgr.d("wakeUp word: " + wakeUpWord.getWakeUpWord()
                        + " wake up score: " + wakeUpWord.getLocalScore()
                        + " activate state wake up success!  asr engine result code: "
                        + resultCode);
                long lastWakeUpTime = SystemClock.elapsedRealtime();
                // wakeUpState is activateState here, so this refreshes the activation time before
                // moving to suspect.
                wakeUpState.setLastWakeUpTime(lastWakeUpTime);
                sLastWakeUpTime = lastWakeUpTime;
                switchToSuspect();
                return true;
            }
            if (isEnterEnhanceWakeUp(resultCode)) {
                SdkLogMgr.d("force 4mic dual wake up under activate state");
                return false;
            }
            if (isEnhanceWakeUp()) {
                setEnhanceWakeUp(false);
                SdkLogMgr.d("force 4mic dual wake up failed under activate state");
                SdkLogMgr.d("force online wake up under activate state");
                isSuccess = getNetWakeUpResult(wakeUpWord);
                // Online success or a score at or above the low threshold both move to suspect;
                // only online success counts as a wake-up, and only that refreshes the activation
                // time.
                if (isSuccess || wakeUpWord.getLocalScore() >= AsrRuntimeParams.getWakeUpScoreLow()) {
                    if (isSuccess) {
                        wakeUpState.setLastWakeUpTime(SystemClock.elapsedRealtime());
                        SdkLogMgr.d("force online wake up success!");
                    }
                    SdkLogMgr.d(" current suspect threshold: " + AsrRuntimeParams.getWakeUpScoreLow());
                    switchToSuspect();
                }
            } else {
                isSuccess = false;
            }

            return isSuccess;
        }

        @Override
        public void checkAndSwitchState() {
            SdkLogMgr.d("current state: activate ");
            // While enhance mode is on, the state never times out, so the retry is judged in the
            // state that started it.
            if (isEnhanceWakeUp()) {
                return;
            }
            if (isStateTimeOut()) {
                SdkLogMgr.d("activate state timeout! ");
                switchToSleep();
            }
        }

        /**
         * Times out wakeUpSleepInterval seconds after the last activation.
         */
        private boolean isStateTimeOut() {
            SdkLogMgr.d("last activate time: " + getLastWakeUpTime());
            // Example: a 30 s sleep interval means activate falls to sleep 30001 ms after the last
            // activation.
            return (SystemClock.elapsedRealtime() - getLastWakeUpTime()) > AsrRuntimeParams
                    .getWakeUpSleepInterval() * 1000;
        }

        private boolean isWakeUpSuccess(WakeUpWord wakeUpWord) {
            SdkLogMgr.d("wakeUp word: " + wakeUpWord.getWakeUpWord()
                    + "wake up score: " + wakeUpWord.getLocalScore()
                    + " current threshold: " + AsrRuntimeParams.getWakeUpScore());

            // Inclusive: a score equal to the normal threshold wakes.
            return wakeUpWord.getLocalScore() >= AsrRuntimeParams.getWakeUpScore();
        }
    }

    /**
     * Sleep state: it never times out by itself and needs the high wake-up score to wake. A
     * failed enhance with a score at or above the low threshold only moves it to suspect.
     */
    class SleepState extends WakeUpState {

        @Override
        public boolean isWakeUpSuccess(int resultCode, WakeUpWord wakeUpWord) {
            if (isWakeUpSuccess(wakeUpWord)) {
                SdkLogMgr.d("wakeUp word: " + wakeUpWord.getWakeUpWord()
                        + " wake up score: " + wakeUpWord.getLocalScore()
                        + " sleep state wake up success!  asr engine result code: "
                        + resultCode);

                long lastWakeUpTime = SystemClock.elapsedRealtime();
                // Updating activateState's time lets a later suspect timeout go back to activate
                // rather than to sleep.
                activateState.setLastWakeUpTime(lastWakeUpTime);
                sLastWakeUpTime = lastWakeUpTime;
                switchToSuspect();
                return true;
            }
            if (isEnterEnhanceWakeUp(resultCode)) {
                SdkLogMgr.d("force 4mic dual wake up under sleep state");
                return false;
            }
            if (isEnhanceWakeUp()) {
                setEnhanceWakeUp(false);
                // There is no online check here; a failed enhance can at most move the state to
                // suspect.
                if (wakeUpWord.getLocalScore() >= AsrRuntimeParams.getWakeUpScoreLow()) {
                    SdkLogMgr.d("force 4mic dual wake up failed under sleep state, current suspect threshold: "
                            + AsrRuntimeParams.getWakeUpScoreLow());
                    switchToSuspect();
                }
            }

            return false;
        }

        @Override
        public void checkAndSwitchState() {
            SdkLogMgr.d("current state: sleep ");
        }

        private boolean isWakeUpSuccess(WakeUpWord wakeUpWord) {
            SdkLogMgr.d("wakeUp word: " + wakeUpWord.getWakeUpWord()
                    + "wake up score: " + wakeUpWord.getLocalScore()
                    + " current threshold: " + AsrRuntimeParams.getWakeUpScoreHigh());
            return wakeUpWord.getLocalScore() >= AsrRuntimeParams
                    .getWakeUpScoreHigh();
        }
    }

    /**
     * Suspect: entered after every wake-up and on resume, it accepts the low threshold and times
     * out after getWakeUpInterval() seconds.
     */
    class SuspectState extends WakeUpState {

        @Override
        public boolean isWakeUpSuccess(int resultCode, WakeUpWord wakeUpWord) {
            boolean isSuccess;

            if (isWakeUpSuccess(wakeUpWord)) {
                SdkLogMgr.d("wakeUp word: " + wakeUpWord.getWakeUpWord()
                        + " wake up score: " + wakeUpWord.getLocalScore()
                        + " suspect state wake up success! asr engine result code: "
                        + resultCode);
                long lastWakeUpTime = SystemClock.elapsedRealtime();
                // Re-entering suspect restarts its timeout, and the activation time is refreshed
                // for the sleep-interval test.
                activateState.setLastWakeUpTime(lastWakeUpTime);
                sLastWakeUpTime = lastWakeUpTime;
                switchToSuspect();
                return true;
            }
            if (isEnterEnhanceWakeUp(resultCode)) {
                SdkLogMgr.d("force 4mic dual wake up under suspect state");
                return false;
            }
            if (isEnhanceWakeUp()) {
                setEnhanceWakeUp(false);
                SdkLogMgr.d("force 4mic dual wake up failed under suspect state");
                SdkLogMgr.d("current time: " + SystemClock.elapsedRealtime());
                SdkLogMgr.d("last wake up time: " + activateState.getLastWakeUpTime());
                SdkLogMgr.d("current activate interval: "
                        + AsrRuntimeParams.getWakeUpSleepInterval() * 1000);
                // The online check is used only if the last activation is within the sleep
                // interval; otherwise a failed enhance simply fails.
                if ((SystemClock.elapsedRealtime() - activateState
                        .getLastWakeUpTime()) < (AsrRuntimeParams.getWakeUpSleepInterval() * 1000)) {
                    SdkLogMgr.d("last activate wake up time: " + activateState.getLastWakeUpTime());
                    SdkLogMgr.d("force online wake up");
                    isSuccess = getNetWakeUpResult(wakeUpWord);
                } else {
                    isSuccess = false;
                }
            } else {
                isSuccess = false;
            }

            return isSuccess;
        }

        @Override
        public void checkAndSwitchState() {
            SdkLogMgr.d("current state: suspect ");
            if (isEnhanceWakeUp()) {
                return;
            }
            if (isStateTimeOut()) {
                SdkLogMgr.d("suspect state timeout! ");
                SdkLogMgr.d("current time: " + SystemClock.elapsedRealtime());
                SdkLogMgr.d("last wake up time: " + activateState.getLastWakeUpTime());
                SdkLogMgr.d("current activate interval: "
                        + AsrRuntimeParams.getWakeUpSleepInterval() * 1000);
                // Example: wake interval 5 s, sleep interval 30 s, wake-up at t=0. A main word at
                // t=6 finds suspect timed out, and 6000 < 30000 moves to activate; at t=31
                // activate times out to sleep.
                if ((SystemClock.elapsedRealtime() - activateState
                        .getLastWakeUpTime()) < (AsrRuntimeParams
                        .getWakeUpSleepInterval() * 1000)) {
                    SdkLogMgr.d("last activate wake up time: " + activateState.getLastWakeUpTime()
                            + " switch to activate state! ");
                    // Assigned directly, not through switchToActivate, so the activation time is
                    // not restamped to now.
                    wakeUpState = activateState;
                    wakeUpState.setEnhanceWakeUp(false);
                } else {
                    switchToSleep();
                }
            }
        }

        /**
         * Times out getWakeUpInterval() seconds after the state was entered.
         */
        private boolean isStateTimeOut() {
            SdkLogMgr.d("last suspect time: " + getLastWakeUpTime());
            return (SystemClock.elapsedRealtime() - getLastWakeUpTime()) > AsrRuntimeParams
                    .getWakeUpInterval() * 1000;
        }

        private boolean isWakeUpSuccess(WakeUpWord wakeUpWord) {
            SdkLogMgr.d("wakeUp word: " + wakeUpWord.getWakeUpWord()
                    + "wake up score: " + wakeUpWord.getLocalScore()
                    + " current threshold: " + AsrRuntimeParams.getWakeUpScoreLow());

            // Inclusive: a score equal to the low threshold wakes.
            return wakeUpWord.getLocalScore() >= AsrRuntimeParams.getWakeUpScoreLow();
        }
    }
}
