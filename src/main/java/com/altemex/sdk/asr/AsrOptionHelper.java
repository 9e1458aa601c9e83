/*
 * Maps each AsrOption value to one static setter and getter on SdkLogMgr, SdkConfig, AsrParams,
 * AsrRequestParams, AsrQueryParams, AsrRuntimeParams and AsrServerConfig, so those classes act as
 * the shared global option state. applyOption casts an untyped value to the type its setter takes
 * and stores it, and getOption reads the same holder back and boxes the result as an Object. Both
 * methods catch every exception, print its stack trace and carry on: a bad write leaves the holder
 * unchanged, and a failed read yields null. Most options read back exactly as written. The server
 * address is rebuilt from host and port on read, and the device token is returned encoded.
 */
package com.altemex.sdk.asr;

import android.text.TextUtils;

import com.altemex.device.DesUtils;
import com.altemex.sdk.asr.param.AsrParams;
import com.altemex.sdk.asr.param.AltemexAsrInitMode;
import com.altemex.sdk.asr.param.AltemexAsrMode;
import com.altemex.sdk.asr.param.AsrRuntimeParams;
import com.altemex.sdk.asr.param.AsrRequestParams;
import com.altemex.sdk.asr.param.AsrQueryParams;
import com.altemex.sdk.asr.param.AsrServerConfig;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.SdkLogMgr;

import java.util.List;

/**
 * Writes and reads the runtime ASR options kept in the static parameter holders.
 */
public final class AsrOptionHelper {

    /**
     * Private, so the class is never instantiated; every member is static and works only on the
     * shared holders.
     */
    private AsrOptionHelper() {
    }

    /**
     * Stores obj under asrOption by casting it to the type that case's setter expects. A cast on
     * an Object never converts between number types, so the caller must pass the exact boxed type
     * each case names. For example, a Double 0.5 for ASR_OPTION_WAKE_UP_SCORE throws
     * ClassCastException, but 0.5f is stored. No result or error is reported back, so a caller
     * cannot tell whether the value was kept.
     */
    private static void applyOption(AsrOption asrOption, Object obj) {
        try {
            // A null asrOption makes this switch throw NullPointerException, which the catch below
            // absorbs, so nothing is stored.
            switch (asrOption) {
                // This switch is kept in sync with getOption. Each option must read back
                // from the same holder it is written to here, or a round trip through getOption
                // will return a different field.
                case ASR_OPTION_PRINT_LOG:
                    SdkLogMgr.setDebug((Boolean) obj);
                    break;
                case ASR_OPTION_SERVER_VAD_ENABLE:
                    // A primitive cast such as (boolean) obj unboxes through Boolean, so a null
                    // obj throws here. A (Boolean) cast, as on the lines above, lets null through
                    // to the setter.
                    AsrRequestParams.setServerVad((boolean) obj);
                    break;
                case ASR_OPTION_VAD_BACK_TIME:
                    // The VAD times take a boxed Float, unlike the wake-up scores below, which use
                    // primitive (float) casts that reject null.
                    AsrParams.setVadBackTime((Float) obj);
                    break;
                case ASR_OPTION_DEVICE_UDID:
                    SdkConfig.setDeviceUdid((String) obj);
                    break;
                case ASR_OPTION_VAD_FRONT_TIME:
                    AsrParams.setVadFrontTime((Float) obj);
                    break;
                case ASR_OPTION_OPEN_AUDIOURL:
                    AsrQueryParams.setAudioUrl((boolean) obj);
                    break;
                case ASR_OPTION_OPEN_FULL_DUPLEX:
                    AsrQueryParams.setFullDuplex((boolean) obj);
                    break;
                case ASR_OPTION_NLU_SCENARIO:
                    AsrQueryParams.setScenario((String) obj);
                    break;
                case ASR_OPTION_ASR_DOMAIN:
                    AsrRequestParams.setModelType(((String) obj));
                    break;
                case ASR_OPTION_WAKE_UP_MODEL_ID:
                    // (int) obj accepts only an Integer. A Long such as 5L throws
                    // ClassCastException, and the previous model id stays in place.
                    AsrRuntimeParams.setWakeUpModelId((int) obj);
                    break;
                case ASR_OPTION_ASR_MODEL_ID:
                    AsrRuntimeParams.setAsrModelId((int) obj);
                    break;
                case ASR_OPTION_WAKE_UP_SCORE:
                    // A double literal such as 0.8 reaches this method as a Double and is
                    // rejected. The caller has to write 0.8f.
                    AsrRuntimeParams.setWakeUpScore((float) obj);
                    break;
                case ASR_OPTION_WAKE_UP_SCORE_LOW:
                    AsrRuntimeParams.setWakeUpScoreLow((float) obj);
                    break;
                case ASR_OPTION_WAKE_UP_SCORE_HIGH:
                    AsrRuntimeParams.setWakeUpScoreHigh((float) obj);
                    break;
                case ASR_OPTION_WAKE_UP_INTERVAL:
                    AsrRuntimeParams.setWakeUpInterval((int) obj);
                    break;
                case ASR_OPTION_WAKE_UP_SLEEP_INTERVAL:
                    AsrRuntimeParams.setWakeUpSleepInterval((int) obj);
                    break;
                case ASR_OPTION_RECORD_BUFFER_LENGTH:
                    AsrParams.setRecordBufferSize((Integer) obj);
                    break;
                case ASR_OPTION_WAKEUP_BUFFER_LENGTH:
                    AsrParams.setWakeUpBufferSize((Integer) obj);
                    break;
                case ASR_OPTION_ASR_BUFFER_LENGTH:
                    AsrParams.setAsrBufferSize((Integer) obj);
                    break;
                case ASR_OPTION_TR_ADDRESS:
                    // A null obj throws NullPointerException at split and is absorbed by the
                    // catch. String.split drops trailing empty parts, so "host:" gives one element
                    // and is ignored. ":80" gives two elements and stores an empty host.
                    String[] hostAndPort = ((String) obj).split(":");
                    // Only the exact two-part shape is used. For example, "host:8080" splits into
                    // "host" and "8080". Any string with more than one colon gives three or more
                    // parts and changes nothing.
                    if (hostAndPort.length == 2) {
                        // The port is parsed before anything is stored. A non-numeric port such as
                        // "host:abc" throws NumberFormatException and keeps the old host and port.
                        AsrServerConfig.setPort(Integer.parseInt(hostAndPort[1]));
                        AsrServerConfig.setHost(hostAndPort[0]);
                    }
                    break;
                case ASR_OPTION_NLU_VER:
                    AsrQueryParams.setVer(((String) obj));
                    break;
                case ASR_OPTION_TEMP_RESULT_ENABLE:
                    AsrRequestParams.setVariable((boolean) obj);
                    break;
                case ASR_OPTION_OPUS_COMPRESS_RATIO:
                    AsrRequestParams.setOpusCompressRatio((int) obj);
                    break;
                case ASR_OPTION_FILTER_NAME:
                    AsrQueryParams.setFilterName((String) obj);
                    break;
                case ASR_OPTION_FILTER_URL:
                    AsrQueryParams.setFilterUrl((String) obj);
                    break;
                case ASR_OPTION_ADDITIONAL_SERVICE:
                    AsrQueryParams.setAdditionalService((String) obj);
                    break;
                case ASR_OPTION_GPS:
                    AsrQueryParams.setGps((String) obj);
                    break;
                case ASR_OPTION_CITY:
                    AsrQueryParams.setCity((String) obj);
                    break;
                case ASR_OPTION_SAVE_RECORD:
                    AsrParams.setSaveRecord((Boolean) obj);
                    break;
                case ASR_OPTION_CMD_WAKE_UP_SCORE:
                    AsrRuntimeParams.setCmdWakeUpScore((float) obj);
                    break;
                case ASR_OPTION_PRINT_DEBUG_LOG:
                    SdkLogMgr.setDebugPro((Boolean) obj);
                    break;
                case ASR_OPTION_MAIN_WAKE_UP_WORDS:
                    // The cast is unchecked: after erasure only the List type is tested, so
                    // elements that are not Strings are not detected at this point.
                    AsrRuntimeParams.setWakeUpWordList((List<String>) obj);
                    break;
                case ASR_OPTION_ARPT_KWS_LOG:
                    SdkLogMgr.setDebugKws((Boolean) obj);
                    break;
                case ASR_OPTION_NLU_ENABLE:
                    // ASR_OPTION_NLU_ENABLE is kept in the filter-name flag of AsrQueryParams, and
                    // getOption reads that same flag back.
                    AsrQueryParams.setFilterNameEnabled((boolean) obj);
                    break;
                case ASR_OPTION_LANGUAGE:
                    AsrRequestParams.setLanguage((String) obj);
                    break;
                case ASR_OPTION_INIT_MODE:
                    // Enum options need the enum constant itself. Passing the constant's name as a
                    // String throws ClassCastException, which is absorbed below.
                    AsrParams.setInitMode((AltemexAsrInitMode) obj);
                    break;
                case ASR_OPTION_ASR_MODE:
                    AsrParams.setAsrMode((AltemexAsrMode) obj);
                    break;
                case ASR_OPTION_RESULT_WITH_TYPE:
                    AsrParams.setAsrResultWithType((Boolean) obj);
                    break;
                case ASR_OPTION_LOCAL_VAD_ENABLE:
                    AsrParams.setVadEnable((Boolean) obj);
                    break;
                case ASR_OPTION_DEVICE_ACTIVE:
                    AsrParams.setNeedDeviceActive((Boolean) obj);
                    break;
                case ASR_OPTION_DEVICE_TOKEN:
                    // The token option writes AsrServerConfig's server path. getOption hands this
                    // value back through DesUtils.encode when it is non-empty, so a non-empty
                    // token does not read back equal to the string stored here.
                    AsrServerConfig.setServerPath((String) obj);
                    break;
                case ASR_OPTION_VAD_IGNORE_TIME:
                    AsrParams.setVadIgnoreTime((Integer) obj);
                    break;
                case ASR_OPTION_VAD_VOICE_RESTRAIN:
                    AsrParams.setVoiceRestrain((Integer) obj);
                    break;
                case ASR_OPTION_VAD_VOICE_RESTRAIN_VALUE:
                    AsrParams.setVoiceRestrainValue((Float) obj);
                    break;
                case ASR_OPTION_CALLBACK_VOLUME:
                    AsrParams.setCallBackVolume((Boolean) obj);
                    break;
                case ASR_OPTION_MAX_VOLUME:
                    AsrParams.setMaxVolume((Integer) obj);
                    break;
                case ASR_OPTION_AEC_MIC_CHANNEL:
                    AsrParams.setAecMicChannel((Integer) obj);
                    break;
                case ASR_OPTION_USE_OFFLINE_COMPILE:
                    AsrRuntimeParams.setUseOfflineCompile((Boolean) obj);
                    break;
                case ASR_OPTION_USE_PUNCTUATED:
                    AsrRequestParams.setPunctuated((Boolean) obj);
                    break;
                case ASR_OPTION_USE_PUNCTUATED_TYPE:
                    AsrRequestParams.setPunctuatedType((String) obj);
                    break;
                case ASR_OPTION_BEST_RESULT_RETURN:
                    AsrRequestParams.setBestResultReturn((Boolean) obj);
                    break;
                case ASR_OPTION_FALSE_ALARM:
                    AsrRequestParams.setFalseAlarm((Integer) obj);
                    break;
                case ASR_OPTION_CONFIDENCE_MEASURE:
                    AsrRequestParams.setConfidenceMeasure((Boolean) obj);
                    break;
                case ASR_OPTION_CONFIDENCE_THRESHOLD:
                    AsrRequestParams.setThreshold((Float) obj);
                    break;
                case ASR_OPTION_RETURN_ORIGIN_RESULT:
                    AsrParams.setReturnOriginResult((Boolean) obj);
                    break;
                case ASR_OPTION_SELF_NLU_PARAMS:
                    // The NLU extra params go to AsrQueryParams and the engine extra params on the
                    // next case go to AsrRequestParams. Each is read back from the class it was
                    // written to.
                    AsrQueryParams.setExtraParams((String) obj);
                    break;
                case ASR_OPTION_SELF_ENGINE_PARAMS:
                    AsrRequestParams.setExtraParams((String) obj);
                    break;
                case ASR_OPTION_RET_TIME_POINT:
                    AsrRequestParams.setReturnTimePoint((boolean) obj);
                    break;
                case ASR_OPTION_DEVICE_CAN_ROTATE:
                    AsrParams.setDeviceCanRotate((Boolean) obj);
                    break;
                case ASR_OPTION_VOICE_FIELD:
                    AsrRequestParams.setVoiceField((String) obj);
                    break;
                case ASR_OPTION_DOMAINS_PENALTY:
                    AsrRequestParams.setDomainsPenalty((Integer) obj);
                    break;
                case ASR_OPTION_ONE_SHOT_VERSION:
                    AsrRequestParams.setOneshotVersion((Integer) obj);
                    break;
                case ASR_OPTION_USE_VPR_IDENTIFY:
                    AsrParams.setNeedUseVprIdentify((Boolean) obj);
                    break;
                case ASR_OPTION_UPLOAD_WAKE_WORD:
                    AsrParams.setUploadWakeUpWord((Boolean) obj);
                    break;
                case ASR_OPTION_ONLINE_CHECK_WAKE_WORD:
                    AsrRuntimeParams.setOnlineCheckWakeWord((Boolean) obj);
                    break;
                case ASR_OPTION_ONLINE_WAKE_WORD_SCORE:
                    AsrRuntimeParams.setOnlineWakeWordScore((Float) obj);
                    break;
                case ASR_OPTION_BUNCH_FRAME:
                    AsrRuntimeParams.setBunchFrame((Integer) obj);
                    break;
                case ASR_OPTION_OFFLINE_LANGUAGE:
                    AsrRuntimeParams.setOfflineLanguage((Integer) obj);
                    break;
                case ASR_OPTION_OFFLINE_FRONT_AND_BACK_VOICE:
                    AsrRuntimeParams.setOfflineFrontAndBackVoice((Boolean) obj);
                    break;
                case ASR_OPTION_NLU_WAKE_UP_WORD:
                    AsrQueryParams.setWakeupWord((String) obj);
                    break;
                case ASR_OPTION_DOUBLE_CHECK_WAKE_UP_WORD:
                    AsrRuntimeParams.setDoubleCheckWakeUpWord((Boolean) obj);
                    break;
                // Options with no case, including ASR_OPTION_WAKE_UP_BUFFER and
                // ASR_OPTION_WAKE_UP_BUFFER_LONG, which getOption can read, end here with no log
                // line and no change.
                default:
                    break;
            }
        } catch (Exception e) {
            // Every failure ends here: a wrong value type, a null on an unboxing cast, a null
            // option, or a bad port. The trace is printed and the method returns normally. Each
            // cast runs before its setter is called, so a rejected value leaves the holder as it
            // was.
            e.printStackTrace();
            return;
        }
    }

    /**
     * 客户如果需要获取运行时的config 直接调用改方法
     *
     * @param option 请参看 {@link AsrOption} 需要传入的枚举值
     * @return 直接返回运行时的option 是存放在内存中的
     */
    public static Object getOption(AsrOption option) {
        // Stays null for a null option, an option with no case, or any exception thrown while
        // reading.
        Object obj = null;
        try {
            // A null option throws NullPointerException at this switch and falls to the catch, so
            // getOption(null) returns null.
            switch (option) {
                case ASR_OPTION_PRINT_LOG:
                    // Primitive getter results are autoboxed into Object, so callers cast back to
                    // Boolean, Integer or Float, the same types applyOption accepts.
                    obj = SdkLogMgr.isDebug();
                    break;
                case ASR_OPTION_SERVER_VAD_ENABLE:
                    obj = AsrRequestParams.isServerVad();
                    break;
                case ASR_OPTION_VAD_BACK_TIME:
                    obj = AsrParams.getVadBackTime();
                    break;
                case ASR_OPTION_DEVICE_UDID:
                    obj = SdkConfig.getDeviceUdid();
                    break;
                case ASR_OPTION_VAD_FRONT_TIME:
                    obj = AsrParams.getVadFrontTime();
                    break;
                case ASR_OPTION_OPEN_AUDIOURL:
                    obj = AsrQueryParams.isAudioUrl();
                    break;
                case ASR_OPTION_OPEN_FULL_DUPLEX:
                    obj = AsrQueryParams.isFullDuplex();
                    break;
                case ASR_OPTION_NLU_SCENARIO:
                    obj = AsrQueryParams.getScenario();
                    break;
                case ASR_OPTION_ASR_DOMAIN:
                    obj = AsrRequestParams.getModelType();
                    break;
                case ASR_OPTION_WAKE_UP_MODEL_ID:
                    obj = AsrRuntimeParams.getWakeUpModelId();
                    break;
                case ASR_OPTION_ASR_MODEL_ID:
                    obj = AsrRuntimeParams.getAsrModelId();
                    break;
                case ASR_OPTION_WAKE_UP_SCORE:
                    obj = AsrRuntimeParams.getWakeUpScore();
                    break;
                case ASR_OPTION_WAKE_UP_SCORE_LOW:
                    obj = AsrRuntimeParams.getWakeUpScoreLow();
                    break;
                case ASR_OPTION_WAKE_UP_SCORE_HIGH:
                    obj = AsrRuntimeParams.getWakeUpScoreHigh();
                    break;
                case ASR_OPTION_WAKE_UP_INTERVAL:
                    obj = AsrRuntimeParams.getWakeUpInterval();
                    break;
                case ASR_OPTION_WAKE_UP_SLEEP_INTERVAL:
                    obj = AsrRuntimeParams.getWakeUpSleepInterval();
                    break;
                case ASR_OPTION_RECORD_BUFFER_LENGTH:
                    obj = AsrParams.getRecordBufferSize();
                    break;
                case ASR_OPTION_WAKEUP_BUFFER_LENGTH:
                    obj = AsrParams.getWakeUpBufferSize();
                    break;
                case ASR_OPTION_ASR_BUFFER_LENGTH:
                    obj = AsrParams.getAsrBufferSize();
                    break;
                case ASR_OPTION_TR_ADDRESS:
                    // The address is rebuilt by string concatenation. Host "host" and port 8080
                    // give "host:8080", the same shape applyOption parses. A null host would
                    // appear as the text "null".
                    obj = AsrServerConfig.getHost() + ":" + AsrServerConfig.getPort();
                    break;
                case ASR_OPTION_NLU_VER:
                    obj = AsrQueryParams.getVer();
                    break;
                case ASR_OPTION_TEMP_RESULT_ENABLE:
                    obj = AsrRequestParams.isVariable();
                    break;
                case ASR_OPTION_OPUS_COMPRESS_RATIO:
                    obj = AsrRequestParams.getOpusCompressRatio();
                    break;
                case ASR_OPTION_FILTER_NAME:
                    obj = AsrQueryParams.getFilterName();
                    break;
                case ASR_OPTION_FILTER_URL:
                    obj = AsrQueryParams.getFilterUrl();
                    break;
                case ASR_OPTION_ADDITIONAL_SERVICE:
                    obj = AsrQueryParams.getAdditionalService();
                    break;
                case ASR_OPTION_GPS:
                    obj = AsrQueryParams.getGps();
                    break;
                case ASR_OPTION_CITY:
                    obj = AsrQueryParams.getCity();
                    break;
                case ASR_OPTION_SAVE_RECORD:
                    obj = AsrParams.isSaveRecord();
                    break;
                case ASR_OPTION_CMD_WAKE_UP_SCORE:
                    obj = AsrRuntimeParams.getCmdWakeUpScore();
                    break;
                case ASR_OPTION_PRINT_DEBUG_LOG:
                    obj = SdkLogMgr.isDebugPro();
                    break;
                case ASR_OPTION_MAIN_WAKE_UP_WORDS:
                    // Returns the list the matching applyOption case stored, typed as Object;
                    // callers cast it back to List<String> themselves.
                    obj = AsrRuntimeParams.getWakeUpWordList();
                    break;
                case ASR_OPTION_ARPT_KWS_LOG:
                    obj = SdkLogMgr.isDebugKws();
                    break;
                case ASR_OPTION_NLU_ENABLE:
                    obj = AsrQueryParams.isFilterNameEnabled();
                    break;
                case ASR_OPTION_LANGUAGE:
                    obj = AsrRequestParams.getLanguage();
                    break;
                case ASR_OPTION_INIT_MODE:
                    obj = AsrParams.getInitMode();
                    break;
                case ASR_OPTION_ASR_MODE:
                    obj = AsrParams.getAsrMode();
                    break;
                case ASR_OPTION_RESULT_WITH_TYPE:
                    obj = AsrParams.isAsrResultWithType();
                    break;
                case ASR_OPTION_LOCAL_VAD_ENABLE:
                    obj = AsrParams.isVadEnable();
                    break;
                case ASR_OPTION_DEVICE_ACTIVE:
                    obj = AsrParams.isNeedDeviceActive();
                    break;
                case ASR_OPTION_DEVICE_TOKEN:
                    // TextUtils.isEmpty is true for both null and "", so those two come back
                    // unchanged. Any other server path is returned only in its DesUtils.encode
                    // form.
                    String token = AsrServerConfig.getServerPath();
                    if (!TextUtils.isEmpty(token)) {
                        // If encode throws, the catch below leaves obj null rather than returning
                        // the raw path.
                        obj = DesUtils.encode(token);
                    } else {
                        obj = token;
                    }
                    break;
                case ASR_OPTION_VAD_IGNORE_TIME:
                    obj = AsrParams.getVadIgnoreTime();
                    break;
                case ASR_OPTION_VAD_VOICE_RESTRAIN:
                    obj = AsrParams.getVoiceRestrain();
                    break;
                case ASR_OPTION_VAD_VOICE_RESTRAIN_VALUE:
                    obj = AsrParams.getVoiceRestrainValue();
                    break;
                case ASR_OPTION_CALLBACK_VOLUME:
                    obj = AsrParams.isCallBackVolume();
                    break;
                case ASR_OPTION_MAX_VOLUME:
                    obj = AsrParams.getMaxVolume();
                    break;
                case ASR_OPTION_AEC_MIC_CHANNEL:
                    obj = AsrParams.getAecMicChannel();
                    break;
                case ASR_OPTION_USE_OFFLINE_COMPILE:
                    obj = AsrRuntimeParams.isUseOfflineCompile();
                    break;
                case ASR_OPTION_USE_PUNCTUATED:
                    obj = AsrRequestParams.isPunctuated();
                    break;
                case ASR_OPTION_USE_PUNCTUATED_TYPE:
                    obj = AsrRequestParams.getPunctuatedType();
                    break;
                case ASR_OPTION_BEST_RESULT_RETURN:
                    obj = AsrRequestParams.isBestResultReturn();
                    break;
                case ASR_OPTION_FALSE_ALARM:
                    obj = AsrRequestParams.getFalseAlarm();
                    break;
                case ASR_OPTION_CONFIDENCE_MEASURE:
                    obj = AsrRequestParams.isConfidenceMeasure();
                    break;
                case ASR_OPTION_CONFIDENCE_THRESHOLD:
                    obj = AsrRequestParams.getThreshold();
                    break;
                case ASR_OPTION_RETURN_ORIGIN_RESULT:
                    obj = AsrParams.isReturnOriginResult();
                    break;
                case ASR_OPTION_SELF_NLU_PARAMS:
                    obj = AsrQueryParams.getExtraParams();
                    break;
                case ASR_OPTION_SELF_ENGINE_PARAMS:
                    obj = AsrRequestParams.getExtraParams();
                    break;
                case ASR_OPTION_RET_TIME_POINT:
                    obj = AsrRequestParams.isReturnTimePoint();
                    break;
                case ASR_OPTION_DEVICE_CAN_ROTATE:
                    obj = AsrParams.isDeviceCanRotate();
                    break;
                case ASR_OPTION_VOICE_FIELD:
                    obj = AsrRequestParams.getVoiceField();
                    break;
                case ASR_OPTION_DOMAINS_PENALTY:
                    obj = AsrRequestParams.getDomainsPenalty();
                    break;
                case ASR_OPTION_ONE_SHOT_VERSION:
                    obj = AsrRequestParams.getOneshotVersion();
                    break;
                case ASR_OPTION_USE_VPR_IDENTIFY:
                    obj = AsrParams.isNeedUseVprIdentify();
                    break;
                case ASR_OPTION_WAKE_UP_BUFFER:
                    // This option and the next can be read here but have no case in applyOption,
                    // so this class never sets them.
                    obj = AsrRuntimeParams.getWakeUpBuffer();
                    break;
                case ASR_OPTION_WAKE_UP_BUFFER_LONG:
                    obj = AsrRuntimeParams.getWakeUpBufferLong();
                    break;
                case ASR_OPTION_UPLOAD_WAKE_WORD:
                    obj = AsrParams.isUploadWakeUpWord();
                    break;
                case ASR_OPTION_ONLINE_CHECK_WAKE_WORD:
                    obj = AsrRuntimeParams.isOnlineCheckWakeWord();
                    break;
                case ASR_OPTION_ONLINE_WAKE_WORD_SCORE:
                    obj = AsrRuntimeParams.getOnlineWakeWordScore();
                    break;
                case ASR_OPTION_BUNCH_FRAME:
                    obj = AsrRuntimeParams.getBunchFrame();
                    break;
                case ASR_OPTION_OFFLINE_LANGUAGE:
                    obj = AsrRuntimeParams.getOfflineLanguage();
                    break;
                case ASR_OPTION_OFFLINE_FRONT_AND_BACK_VOICE:
                    obj = AsrRuntimeParams.isOfflineFrontAndBackVoice();
                    break;
                case ASR_OPTION_NLU_WAKE_UP_WORD:
                    obj = AsrQueryParams.getWakeupWord();
                    break;
                case ASR_OPTION_DOUBLE_CHECK_WAKE_UP_WORD:
                    obj = AsrRuntimeParams.isDoubleCheckWakeUpWord();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception is printed and absorbed. Each case makes only one assignment, so obj is
            // still null whenever a read fails.
            e.printStackTrace();
        }
        // A null return is ambiguous: the holder may store null, the option may be unhandled, or
        // the read may have failed. Callers cannot tell these cases apart from the result alone.
        return obj;
    }
}
