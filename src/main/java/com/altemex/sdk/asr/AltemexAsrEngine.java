/*
 * Wraps an offline engine, an online engine, one shared recording thread and an optional VAD
 * behind a single state machine. init moves it from NotInit to Idle, later calls move it between
 * Idle, WakeUp and Asr, and each change is reported through AsrHandler. The init mode decides
 * which engines init builds, and the recognition mode decides which of them startAsr feeds from
 * the recorder. startWakeUp, startAsr and the word, grammar and vocabulary loaders first cancel
 * whatever is running while keeping the recorder open, then open the recorder if needed and hand
 * it on. Settings go into static parameter holders shared by every instance, so the init mode and
 * the VAD switch must be set before init.
 */
package com.altemex.sdk.asr;

import android.content.Context;

import cn.altemex.vpr.AltemexVprEngine;

import com.altemex.core.ContextUtils;
import com.altemex.nlu.NluUtils;
import com.altemex.sdk.asr.audiosource.IAudioSource;
import com.altemex.sdk.asr.record.RecordThread;
import com.altemex.sdk.asr.handler.AsrHandler;
import com.altemex.sdk.asr.impl.IAsrResultListener;
import com.altemex.sdk.asr.offline.AltemexOfflineEngine;
import com.altemex.sdk.asr.offline.OfflineAsrThread;
import com.altemex.sdk.asr.online.AsrEngine;
import com.altemex.sdk.asr.param.AsrParams;
import com.altemex.sdk.asr.param.AsrQueryParams;
import com.altemex.sdk.asr.param.AsrRequestParams;
import com.altemex.sdk.asr.param.AsrRuntimeParams;
import com.altemex.sdk.asr.param.AsrServerConfig;
import com.altemex.sdk.asr.param.AltemexAsrInitMode;
import com.altemex.sdk.asr.param.AltemexAsrMode;
import com.altemex.sdk.asr.vad.VadEngine;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.SdkLogMgr;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The lifecycle methods are synchronized on the instance, but setOption, getOption, setListener
 * and setAudioSource are not, so those can run while a start or cancel is in progress.
 */
public class AltemexAsrEngine {
    /**
     * Static, so each constructor call overwrites it for the whole process; isCallBackInMainThread
     * reports the value given to the most recently constructed engine.
     */
    private static boolean callBackInMainThread = true;
    /**
     * Built only when the init mode is MIX or OFFLINE and nulled again by release; wake-up,
     * grammars, JSGF and vocabulary all go through it, so those calls return false or null without
     * it.
     */
    private AltemexOfflineEngine altemexOfflineEngine;
    /**
     * Built only when the init mode is MIX or ONLINE and nulled by release; stopAsr refuses to run
     * while it is null.
     */
    private AsrEngine altemexOnlineEngine;
    /**
     * Stays NotInit until init succeeds; every public operation except the option and listener
     * setters checks this first.
     */
    private EngineState engineState = EngineState.NotInit;
    /**
     * Created lazily by startRecord and shared by both engines; stopRecord and a failed start set
     * it back to null so the next start builds a fresh one.
     */
    private RecordThread altemexRecordThread;
    private Context context;
    private IAudioSource audioSource;
    /**
     * Null when local VAD is disabled or its init failed; it is handed to the record thread only
     * when that thread is created.
     */
    private VadEngine vad;
    // 该构造方法用于自定义录音源录音
    public AltemexAsrEngine(Context context, IAudioSource audioSource, boolean callBackInMainThread) {
        // Only the application context is kept, so the engine does not hold on to the Activity or
        // Service that created it; a null context throws here.
        ContextUtils.init(context.getApplicationContext());
        this.context = context.getApplicationContext();
        this.audioSource = audioSource;
        AltemexAsrEngine.callBackInMainThread = callBackInMainThread;
    }
    /** 获取识别结果是否在主线程中回调,返回true:在主线程回调，false：子线程回调 */
    public static boolean isCallBackInMainThread(){
        return callBackInMainThread;
    }
    /**
     * The event is fired on every call, even when the state does not change, so repeated cancels
     * each report 3208; the codes map as Asr 3207, WakeUp 3206, Idle 3208, and NotInit fires none.
     */
    public void setEngineState(EngineState engineState) {
        SdkLogMgr.d("setEngineState:" + engineState);
        this.engineState = engineState;
        if (engineState == EngineState.Asr) {
            AsrHandler.callBackEvent(3207);
        }
        if (engineState == EngineState.WakeUp) {
            AsrHandler.callBackEvent(3206);
        }
        if (engineState == EngineState.Idle) {
            AsrHandler.callBackEvent(3208);
        }
    }
    /** 引擎初始化 */
    public boolean init() {
        // The init mode is read here from AsrParams, so ASR_OPTION_INIT_MODE has to be set through
        // setOption before this call; MIX builds both engines.
        SdkLogMgr.d("init mode:" + AsrParams.getInitMode());
        boolean result = true;
        if (AsrParams.getInitMode() == AltemexAsrInitMode.MIX ||
                AsrParams.getInitMode() == AltemexAsrInitMode.OFFLINE) {
            altemexOfflineEngine = new AltemexOfflineEngine(context);
        }
        if (AsrParams.getInitMode() == AltemexAsrInitMode.MIX ||
                AsrParams.getInitMode() == AltemexAsrInitMode.ONLINE) {
            altemexOnlineEngine = new AsrEngine();
        }
        // Offline init runs first and online init is attempted only if it succeeded, because of
        // the short-circuit below. For example, in MIX mode a failed offline init returns false
        // without calling online init, and the state is left as it was.
        if (altemexOfflineEngine != null) {
            result = altemexOfflineEngine.init();
        }
        if (altemexOnlineEngine != null) {
            result = result && altemexOnlineEngine.init(audioSource);
        }
        if (result) {
            setEngineState(EngineState.Idle);
        }
        // VAD setup happens whether or not the engines came up, and its failure does not change
        // the returned result; recording then proceeds without a VAD.
        if(AsrParams.isVadEnable()) {
            vad = new VadEngine(context);
            if (!vad.init()) {
                vad  = null;
                SdkLogMgr.e("vad init fail");
            }
        }
        return result;
    }
    /** 设置识别结果监听器 */
    public void setListener(IAsrResultListener listener) {
        // The listener is held by AsrHandler, not by this instance, so it survives release and is
        // shared with any other engine.
        AsrHandler.setResultListener(listener);
    }
    /** 引擎是否已初始化 */
    private boolean isInit() {
        // Idle, WakeUp and Asr all count as initialized.
        return engineState != EngineState.NotInit;
    }
    /** 是否在唤醒逻辑中 */
    private boolean isWakeUp() {
        return engineState == EngineState.WakeUp;
    }
    /** 是否在识别 */
    private boolean isAsr() {
        return engineState == EngineState.Asr;
    }
    /** 是否空闲 */
    private boolean isIdle() {
        return engineState == EngineState.Idle;
    }
    /** 开始唤醒 */
    public synchronized boolean startWakeUp() {
        // An engine already in WakeUp returns true without restarting; otherwise cancel(false)
        // stops recognition but keeps the recorder open, so the same record thread is reused for
        // wake-up.
        SdkLogMgr.d("startWakeUp:" + engineState);
        if (!isInit()) {
            return false;
        }
        if (isWakeUp()) {
            return true;
        }
        cancel(false);
        boolean result = false;
        // Only the offline engine can wake up, so with the ONLINE init mode this returns false and
        // the state stays Idle.
        if (isIdle() && altemexOfflineEngine != null) {
            if(startRecord()) {
                // The record thread is switched into its wake-up mode before the offline engine
                // starts reading, and startAsr turns it back off for recognition.
                altemexRecordThread.set4MicWakeUpStatus(true);
                // The offline engine is called the same way as for recognition, but with true
                // where recognition passes false, the wake-up tag instead of a grammar name, and
                // oneShot off.
                result = altemexOfflineEngine.startAsr(altemexRecordThread,true,
                        OfflineAsrThread.WAKE_UP_TAG,false);
            }else{
                SdkLogMgr.e("startRecord fail");
            }
            // If the offline start fails, the recorder is left open and the state stays Idle.
            if(result){
                setEngineState(EngineState.WakeUp);
            }
        }
        SdkLogMgr.d("startWakeUp end:" + result);
        return result;
    }
    /** 设置唤醒词 */
    public synchronized boolean setWakeUpWord(HashSet<String> mainWakeUpWords,
                                              HashSet<String> cmdWakeUpWords) {
        // Command words are stored through the MAIN_WAKE_UP_WORDS option before any validation, so
        // they are kept even when this method later returns false.
        if (cmdWakeUpWords != null && cmdWakeUpWords.size() > 0) {
            setOption(AsrOption.ASR_OPTION_MAIN_WAKE_UP_WORDS,
                    Arrays.asList(cmdWakeUpWords.toArray()));
        }
        // Null or empty main words return false before anything is cancelled.
        if (mainWakeUpWords == null || mainWakeUpWords.size() == 0) {
            return false;
        }
        if (!isInit()) {
            return false;
        }
        // Cancelling leaves the engine Idle, so a running wake-up is stopped and startWakeUp has
        // to be called again after the word change.
        cancel(false);
        boolean result = false;
        if (altemexOfflineEngine != null) {
            result = altemexOfflineEngine.setWakeUpWord(mainWakeUpWords);
        }
        return result;
    }
    /** 获取唤醒词 */
    public synchronized HashSet<String> getWakeUpWord() {
        // Returns null when no offline engine exists, that is with the ONLINE init mode, before
        // init or after release.
        HashSet<String> result = null;
        if (altemexOfflineEngine != null) {
            result = altemexOfflineEngine.getWakeUpWord();
        }
        return result;
    }
    /** 加载语法文件 */
    public synchronized boolean loadGrammer(String path) {
        SdkLogMgr.d("loadGrammer:" + engineState + ",path:" + path);
        // Like loadJsgf and insertVocab, this cancels any wake-up or recognition first, leaves the
        // state Idle, and returns false unless an offline engine exists.
        if (!isInit()) {
            return false;
        }
        cancel(false);
        boolean result = false;
        if (altemexOfflineEngine != null) {
            result = altemexOfflineEngine.loadGrammer(path);
        }
        return result;
    }
    /** 加载jsgf语法文件 */
    public synchronized boolean loadJsgf(String path) {
        SdkLogMgr.d("loadJsgf:" + engineState + ",path:" + path);
        if (!isInit()) {
            return false;
        }
        cancel(false);
        boolean result = false;
        if (altemexOfflineEngine != null) {
            result = altemexOfflineEngine.loadJsgf(path);
        }
        return result;
    }
    /** 插入词条 */
    public synchronized boolean insertVocab(String tag, Map<String, List<String>> slotWords) {
        // The tag and slot map are passed unchanged to the offline engine; no check is made here
        // on null or empty input.
        SdkLogMgr.d("insertVocab:" + engineState + ",tag:" + tag);
        if (!isInit()) {
            return false;
        }
        cancel(false);
        boolean result = false;
        if (altemexOfflineEngine != null) {
            result = altemexOfflineEngine.insertVocab(tag, slotWords);
        }
        return result;
    }
    /** 开始一次识别
     * @param grammerName 语法名
     * @param oneShot 是否是一次性识别
     * @return 开始识别是否发送成功 */
    public synchronized boolean startAsr(String grammerName, boolean oneShot) {
        // The recognition mode is read on each call, so ASR_OPTION_ASR_MODE takes effect on the
        // next start without a new init.
        SdkLogMgr.d("startAsr:" + engineState + ",oneShot:" + oneShot + ",asrMode:" + AsrParams.getAsrMode());
        if (!isInit()) {
            return false;
        }
        cancel(false);
        boolean result = false;
        if(startRecord()) {
            // Turns off the wake-up mode of the shared record thread in case the previous session
            // was a wake-up.
            altemexRecordThread.set4MicWakeUpStatus(false);
            result = true;
            // The online engine starts first; the offline one is started only if that succeeded.
            // For example, in MIX mode a failed online start skips the offline start, returns
            // false and leaves the state Idle with the recorder still open.
            if((AsrParams.getAsrMode() == AltemexAsrMode.MIX
                    || AsrParams.getAsrMode() == AltemexAsrMode.ONLINE)
                    && altemexOnlineEngine != null) {
                result = altemexOnlineEngine.startAsr(altemexRecordThread,oneShot);
            }
            if((AsrParams.getAsrMode() == AltemexAsrMode.MIX
                    || AsrParams.getAsrMode() == AltemexAsrMode.OFFLINE)
                    && altemexOfflineEngine != null) {
                // The grammar name reaches only the offline engine; the online engine gets just
                // the recorder and the oneShot flag.
                result = result && altemexOfflineEngine.startAsr(altemexRecordThread,false,grammerName,oneShot);
            }
            if (result) {
                setEngineState(EngineState.Asr);
            }
        }else{
            SdkLogMgr.e("startRecord fail");
        }
        SdkLogMgr.d("startAsr end:" + result);
        return result;
    }
    /** 开始一次识别
     * @param oneShot 是否是一次性识别
     * @return 开始识别是否发送成功 */
    public synchronized boolean startAsr(boolean oneShot) {
        // Delegates with an empty grammar name, which only the offline engine receives.
        return startAsr("", oneShot);
    }
    /** 主动停止识别
     * @param closeRecord 是否结束录音设备
     * @return 主动停止识别是否成功 */
    public synchronized boolean stopAsr(boolean closeRecord) {
        SdkLogMgr.d("stopAsr:" + engineState + ",closeRecord:" + closeRecord);
        // Without an online engine this returns false, so recognition that runs only on the
        // offline engine has to be ended with cancel instead.
        if (!isAsr() || altemexOnlineEngine == null) {
            return false;
        } else {
            // Audio still queued in the record thread is dropped first, so nothing buffered before
            // the stop reaches the engines afterwards.
            removeBufferList();
            if (closeRecord) {
                stopRecord();
            }
            if (altemexOnlineEngine != null) {
                // The online engine is stopped rather than cancelled, and unlike cancel the
                // AsrHandler queue is not cleared, so events already posted are still delivered.
                altemexOnlineEngine.stopAsr();
            }
            if(altemexOfflineEngine != null){
                altemexOfflineEngine.cancelAsr();
            }
            setEngineState(EngineState.Idle);
            return true;
        }
    }
    /** 取消当前识别过程 */
    public synchronized void cancel() {
        // Unlike the internal cancel(false) calls, this one also closes the recorder.
        cancel(true);
    }
    /** 取消此次识别，识别事件不再回调
     * @param closeRecord 是否结束录音设备 */
    public synchronized void cancel(boolean closeRecord) {
        SdkLogMgr.d("cancel:" + closeRecord + ",engineState" + engineState);
        // Before init this does nothing and the state stays NotInit.
        if (!isInit()) {
            return;
        }
        if(altemexOfflineEngine != null){
            altemexOfflineEngine.cancelAsr();
        }
        if (altemexOnlineEngine != null) {
            altemexOnlineEngine.cancelAsr();
        }
        if (closeRecord) {
            stopRecord();
        }
        // Events are cleared only after both engines are cancelled, so anything they had already
        // queued is discarded too; the Idle event fired next is posted after the clear.
        AsrHandler.removeAll();
        setEngineState(EngineState.Idle);
        SdkLogMgr.d("cancel end");
    }
    /** 释放引擎资源 */
    public synchronized void release() {
        // cancel() closes the recorder and fires the Idle event; the final NotInit state fires no
        // event, and init must be called again before any other use.
        cancel();
        if (altemexOnlineEngine != null) {
            altemexOnlineEngine.release();
            altemexOnlineEngine = null;
        }
        if (altemexOfflineEngine != null) {
            altemexOfflineEngine.release();
            altemexOfflineEngine = null;
        }
        if (vad != null) {
            vad.release();
            vad = null;
        }
        setEngineState(EngineState.NotInit);
    }
    /** 开启录音设备 */
    private boolean startRecord() {
        // An existing thread is reused as it is, so a new audio source or VAD is picked up only
        // after stopRecord has cleared the old thread.
        if (altemexRecordThread == null) {
            altemexRecordThread = new RecordThread(audioSource, vad);
            // On a failed start the thread object is dropped, so the next call opens the source again.
            boolean  isStartSuccess = altemexRecordThread.startRecord();
            SdkLogMgr.d("startRecord:" + isStartSuccess);
            if (!isStartSuccess) {
                altemexRecordThread = null;
            }
            return isStartSuccess;
        }
        return true;
    }
    /** 关闭录音设备 */
    private void stopRecord() {
        // Clearing the field lets the next startRecord build a new thread with the current audio
        // source and VAD.
        if (altemexRecordThread != null) {
            altemexRecordThread.stopRecord();
            altemexRecordThread = null;
        }
    }

    /** 清除录音线程中尚未处理的音频缓存 */
    private void removeBufferList() {
        if (altemexRecordThread != null) {
            altemexRecordThread.clearBufferList();
        }
    }

    /** 获取参数
     * @param option 获取的参数key
     * @return 参数值 */
    public Object getOption(AsrOption option) {
        Object result = null;
        // The direction-of-arrival value comes from the live record thread and is null while no
        // recorder is open; every other option is read through AsrOptionHelper.
        switch (option) {
            case ASR_OPTION_DOA_RESULT:
                if (altemexRecordThread != null) {
                    result = altemexRecordThread.get4MicDoaResult();
                }
                break;
            default:
                result = AsrOptionHelper.getOption(option);
                break;
        }
        SdkLogMgr.d("getOption:" + option + ",value:" + result);
        return result;
    }
    //自定义录音源设置
    public void setAudioSource(IAudioSource audioSource) {
        // Has no effect on an open recorder, which keeps its source until stopRecord; the online
        // engine got its source in init and sees the new one only after another init.
        this.audioSource = audioSource;
    }

    public IAudioSource getAudioSource() {
        return audioSource;
    }

    /** 设置参数
     * @param option 需要设置的参数key
     * @param value 需要设置的参数value */
    public void setOption(AsrOption option, Object value) {
        // Each option casts the value to its own type, so a value of the wrong type, or null for a
        // primitive one, throws here and is swallowed by the catch below. The setter then is never
        // reached.
        SdkLogMgr.d("setOption:" + option + ",value:" + value);
        try {
            switch (option) {
                case ASR_OPTION_PRINT_LOG:
                    SdkLogMgr.setDebug((Boolean) value);
                    break;
                case ASR_OPTION_PRINT_DEBUG_LOG:
                    SdkLogMgr.setDebugPro((Boolean) value);
                    break;
                case ASR_OPTION_ARPT_KWS_LOG:
                    SdkLogMgr.setDebugKws((Boolean) value);
                    break;
                case ASR_OPTION_TR_ADDRESS:
                    String address = (String) value;
                    // The value must be exactly "host:port"; anything that does not split into two
                    // parts is ignored. A non-numeric port throws here, before the host is stored,
                    // and is caught below.
                    String[] hostAndPort = address.split(":");
                    if (hostAndPort.length == 2) {
                        AsrServerConfig.setPort(Integer.parseInt(hostAndPort[1]));
                        AsrServerConfig.setHost(hostAndPort[0]);
                    }
                    break;
                // Boolean options cast with a primitive type need a non-null Boolean; a null value
                // ends up in the catch below and the setting is unchanged.
                case ASR_OPTION_SERVER_VAD_ENABLE:
                    AsrRequestParams.setServerVad((boolean) value);
                    break;
                case ASR_OPTION_VAD_BACK_TIME:
                    AsrParams.setVadBackTime((Float) value);
                    break;
                // The UDID stored here is also sent by exitMultiRoundDialogue.
                case ASR_OPTION_DEVICE_UDID:
                    SdkConfig.setDeviceUdid((String) value);
                    break;
                case ASR_OPTION_VAD_FRONT_TIME:
                    AsrParams.setVadFrontTime((Float) value);
                    break;
                case ASR_OPTION_OPEN_AUDIOURL:
                    AsrQueryParams.setAudioUrl((boolean) value);
                    break;
                case ASR_OPTION_OPEN_FULL_DUPLEX:
                    AsrQueryParams.setFullDuplex((boolean) value);
                    break;
                // The scenario and the NLU version set below are also read by
                // exitMultiRoundDialogue.
                case ASR_OPTION_NLU_SCENARIO:
                    AsrQueryParams.setScenario((String) value);
                    break;
                case ASR_OPTION_ASR_DOMAIN:
                    AsrRequestParams.setModelType((String) value);
                    break;
                case ASR_OPTION_WAKE_UP_MODEL_ID:
                    AsrRuntimeParams.setWakeUpModelId((int) value);
                    break;
                case ASR_OPTION_ASR_MODEL_ID:
                    AsrRuntimeParams.setAsrModelId((int) value);
                    break;
                case ASR_OPTION_WAKE_UP_SCORE:
                    AsrRuntimeParams.setWakeUpScore((float) value);
                    break;
                case ASR_OPTION_WAKE_UP_SCORE_LOW:
                    AsrRuntimeParams.setWakeUpScoreLow((float) value);
                    break;
                case ASR_OPTION_WAKE_UP_SCORE_HIGH:
                    AsrRuntimeParams.setWakeUpScoreHigh((float) value);
                    break;
                case ASR_OPTION_WAKE_UP_INTERVAL:
                    AsrRuntimeParams.setWakeUpInterval((int) value);
                    break;
                case ASR_OPTION_WAKE_UP_SLEEP_INTERVAL:
                    AsrRuntimeParams.setWakeUpSleepInterval((int) value);
                    break;
                case ASR_OPTION_RECORD_BUFFER_LENGTH:
                    AsrParams.setRecordBufferSize((Integer) value);
                    break;
                case ASR_OPTION_WAKEUP_BUFFER_LENGTH:
                    AsrParams.setWakeUpBufferSize((Integer) value);
                    break;
                case ASR_OPTION_ASR_BUFFER_LENGTH:
                    AsrParams.setAsrBufferSize((Integer) value);
                    break;
                case ASR_OPTION_NLU_VER:
                    AsrQueryParams.setVer((String) value);
                    break;
                case ASR_OPTION_TEMP_RESULT_ENABLE:
                    AsrRequestParams.setVariable((boolean) value);
                    break;
                case ASR_OPTION_OPUS_COMPRESS_RATIO:
                    AsrRequestParams.setOpusCompressRatio((int) value);
                    break;
                case ASR_OPTION_FILTER_NAME:
                    AsrQueryParams.setFilterName((String) value);
                    break;
                case ASR_OPTION_FILTER_URL:
                    AsrQueryParams.setFilterUrl((String) value);
                    break;
                case ASR_OPTION_ADDITIONAL_SERVICE:
                    AsrQueryParams.setAdditionalService((String) value);
                    break;
                case ASR_OPTION_GPS:
                    AsrQueryParams.setGps((String) value);
                    break;
                case ASR_OPTION_CITY:
                    AsrQueryParams.setCity((String) value);
                    break;
                case ASR_OPTION_SAVE_RECORD:
                    AsrParams.setSaveRecord((Boolean) value);
                    break;
                case ASR_OPTION_CMD_WAKE_UP_SCORE:
                    AsrRuntimeParams.setCmdWakeUpScore((float) value);
                    break;
                // The list is stored without checking its element type; setWakeUpWord passes the
                // command words through this option.
                case ASR_OPTION_MAIN_WAKE_UP_WORDS:
                    AsrRuntimeParams.setWakeUpWordList((List) value);
                    break;
                case ASR_OPTION_NLU_ENABLE:
                    AsrQueryParams.setFilterNameEnabled((Boolean) value);
                    break;
                case ASR_OPTION_LANGUAGE:
                    AsrRequestParams.setLanguage((String) value);
                    break;
                // Read only in init, so setting it afterwards changes nothing until the next init.
                case ASR_OPTION_INIT_MODE:
                    AsrParams.setInitMode((AltemexAsrInitMode) value);
                    break;
                // Read at the start of every startAsr call, so changing it needs no new init.
                case ASR_OPTION_ASR_MODE:
                    AsrParams.setAsrMode((AltemexAsrMode) value);
                    break;
                case ASR_OPTION_RESULT_WITH_TYPE:
                    AsrParams.setAsrResultWithType((Boolean) value);
                    break;
                // Read only in init, which builds the VAD that later record threads receive.
                case ASR_OPTION_LOCAL_VAD_ENABLE:
                    AsrParams.setVadEnable((Boolean) value);
                    break;
                case ASR_OPTION_DEVICE_ACTIVE:
                    AsrParams.setNeedDeviceActive((Boolean) value);
                    break;
                // This option is stored as the server path in AsrServerConfig, not in SdkConfig.
                case ASR_OPTION_DEVICE_TOKEN:
                    AsrServerConfig.setServerPath((String) value);
                    break;
                case ASR_OPTION_VAD_IGNORE_TIME:
                    AsrParams.setVadIgnoreTime((Integer) value);
                    break;
                case ASR_OPTION_VAD_VOICE_RESTRAIN:
                    AsrParams.setVoiceRestrain((Integer) value);
                    break;
                case ASR_OPTION_VAD_VOICE_RESTRAIN_VALUE:
                    AsrParams.setVoiceRestrainValue((Float) value);
                    break;
                case ASR_OPTION_CALLBACK_VOLUME:
                    AsrParams.setCallBackVolume((Boolean) value);
                    break;
                case ASR_OPTION_MAX_VOLUME:
                    AsrParams.setMaxVolume((Integer) value);
                    break;
                case ASR_OPTION_AEC_MIC_CHANNEL:
                    AsrParams.setAecMicChannel((Integer) value);
                    break;
                case ASR_OPTION_USE_OFFLINE_COMPILE:
                    AsrRuntimeParams.setUseOfflineCompile((Boolean) value);
                    break;
                case ASR_OPTION_USE_PUNCTUATED:
                    AsrRequestParams.setPunctuated((Boolean) value);
                    break;
                case ASR_OPTION_USE_PUNCTUATED_TYPE:
                    AsrRequestParams.setPunctuatedType((String) value);
                    break;
                case ASR_OPTION_BEST_RESULT_RETURN:
                    AsrRequestParams.setBestResultReturn((Boolean)value);
                    break;
                case ASR_OPTION_FALSE_ALARM:
                    AsrRequestParams.setFalseAlarm((Integer)value);
                    break;
                case ASR_OPTION_CONFIDENCE_MEASURE:
                    AsrRequestParams.setConfidenceMeasure((Boolean)value);
                    break;
                case ASR_OPTION_CONFIDENCE_THRESHOLD:
                    AsrRequestParams.setThreshold((Float)value);
                    break;
                case ASR_OPTION_RETURN_ORIGIN_RESULT:
                    AsrParams.setReturnOriginResult((Boolean)value);
                    break;
                case ASR_OPTION_SELF_NLU_PARAMS:
                    AsrQueryParams.setExtraParams((String)value);
                    break;
                case ASR_OPTION_SELF_ENGINE_PARAMS:
                    AsrRequestParams.setExtraParams((String)value);
                    break;
                case ASR_OPTION_RET_TIME_POINT:
                    AsrRequestParams.setReturnTimePoint((Boolean)value);
                    break;
                case ASR_OPTION_DEVICE_CAN_ROTATE:
                    AsrParams.setDeviceCanRotate((Boolean)value);
                    break;
                case ASR_OPTION_VOICE_FIELD:
                    AsrRequestParams.setVoiceField((String)value);
                    break;
                case ASR_OPTION_DOMAINS_PENALTY:
                    AsrRequestParams.setDomainsPenalty((int)value);
                    break;
                case ASR_OPTION_ONE_SHOT_VERSION:
                    AsrRequestParams.setOneshotVersion((int)value);
                    break;
                case ASR_OPTION_USE_VPR_IDENTIFY:
                    AsrParams.setNeedUseVprIdentify((Boolean)value);
                    break;
                case ASR_OPTION_UPLOAD_WAKE_WORD:
                    AsrParams.setUploadWakeUpWord((Boolean)value);
                    break;
                case ASR_OPTION_ONLINE_CHECK_WAKE_WORD:
                    AsrRuntimeParams.setOnlineCheckWakeWord((boolean)value);
                    break;
                case ASR_OPTION_ONLINE_WAKE_WORD_SCORE:
                    AsrRuntimeParams.setOnlineWakeWordScore((float)value);
                    break;
                case ASR_OPTION_OFFLINE_LANGUAGE:
                    AsrRuntimeParams.setOfflineLanguage((int)value);
                    break;
                case ASR_OPTION_BUNCH_FRAME:
                    AsrRuntimeParams.setBunchFrame((int)value);
                    break;
                case ASR_OPTION_OFFLINE_FRONT_AND_BACK_VOICE:
                    AsrRuntimeParams.setOfflineFrontAndBackVoice((boolean)value);
                    break;
                case ASR_OPTION_NLU_WAKE_UP_WORD:
                    AsrQueryParams.setWakeupWord((String)value);
                    break;
                case ASR_OPTION_DOUBLE_CHECK_WAKE_UP_WORD:
                    AsrRuntimeParams.setDoubleCheckWakeUpWord((boolean)value);
                    break;
                // Options not listed here are ignored without a message, including
                // ASR_OPTION_DOA_RESULT, which can only be read.
                default:
                    break;
            }
        } catch (Exception e) {
            // The caller gets no signal that an option was rejected; only the stack trace is
            // printed.
            e.printStackTrace();
        }
    }

    /** 退出多轮会话 */
    public void exitMultiRoundDialogue(){
        // Needs no engine state and is not synchronized; host and port come from the TR_ADDRESS
        // option, so the request goes to that server.
        SdkLogMgr.d("exitMultiRoundDialogue");
        String url = "http://" + AsrServerConfig.getHost() + ":" + AsrServerConfig.getPort() + "/trafficRouter/nlu?";
        Map<String, String> params = new HashMap<>();
        params.put("text", "cmd_exit_dialog");
        params.put("appkey",SdkConfig.getAppKey());
        params.put("udid", SdkConfig.getDeviceUdid());
        params.put("scenario", AsrQueryParams.getScenario());
        params.put("ver", AsrQueryParams.getVer());
        params.put("showSemantic","true");
        //以下字段为空，无其他配置
        params.put("appver","");
        params.put("voiceid", "");
        params.put("history","");
        params.put("dpi","");
        params.put("gps","");
        // The signature is computed before appsig is added, so it covers only the fields above;
        // adding appsig first would put it into the signed set.
        String appsig = NluUtils.buildSignature(params,SdkConfig.getAppSecret());
        params.put("appsig", appsig);
        NluUtils.sendRequest(url,params);
    }
    public void setAltemexVprEngine(AltemexVprEngine vprEngine){
        // The VPR engine is stored in AsrRuntimeParams rather than in this instance, so release
        // does not clear it and other engines share it.
        AsrRuntimeParams.setVprEngine(vprEngine);
    }
}
