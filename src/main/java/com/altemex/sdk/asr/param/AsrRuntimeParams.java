/*
 * Keeps mutable run-time state shared across the SDK as static fields. This covers wake-up scores
 * and intervals, model ids, offline engine options, the reported offline engine version, two
 * wake-up audio buffers, a wake-up word list and a voiceprint engine reference.
 * AltemexOfflineEngine.init reads useOfflineCompile, offlineLanguage and bunchFrame and writes the
 * engine version back here. Those options take effect only if set before init; the exception is
 * offlineLanguage, which the engine re-reads before each JSGF load and vocab compile.
 */
package com.altemex.sdk.asr.param;

import android.text.TextUtils;

import cn.altemex.vpr.AltemexVprEngine;

import com.altemex.sdk.utils.SdkLogMgr;

import java.util.ArrayList;
import java.util.List;

public final class AsrRuntimeParams {
	private static AltemexVprEngine vprEngine;// 声纹引擎
	
	/**
	 * Buffers are stored and returned by reference, without copying, so changing an array after
	 * setWakeUpBuffer changes what later getters return.
	 */
	private static byte[] wakeUpBuffer;
	private static byte[] wakeUpBufferLong;
	/**
	 * Passed as compiler option 800 at init and again before each dynamic compile, and as
	 * recognizer option 800 before each offline start.
	 */
	private static int offlineLanguage = 0x321;// 离线语言选项
	private static int wakeUpInterval = 8;
	/**
	 * Defaults are low 60 and high 80; nothing here enforces low at or below high.
	 */
	private static float wakeUpScoreLow = 60;
	private static float wakeUpScoreHigh = 80;
	private static float wakeUpScore = 80;
	private static float cmdWakeUpScore = 80;
	private static float onlineWakeWordScore = 80;
	// 离线引擎版本
	private static String offlineEngineVersion = "";
	private static int wakeUpSleepInterval = 1800;
	private static int wakeUpModelId = 54;
	private static int asrModelId = 54;
	private static int bunchFrame = 12;// 离线识别器 bunch frame 选项
	private static boolean onlineCheckWakeWord = false;
	private static boolean offlineFrontAndBackVoice = false;
	private static boolean doubleCheckWakeUpWord = false;
	/**
	 * Read once by AltemexOfflineEngine.init. False leaves compileHandle at 0, so wake-word, JSGF
	 * and vocab compilation all return false.
	 */
	private static boolean useOfflineCompile = true;// 是否初始化动态编译
	private static List<String> wakeUpWordList = new ArrayList<String>();

	private AsrRuntimeParams() {
	}

	public static boolean isOfflineFrontAndBackVoice() {
		return offlineFrontAndBackVoice;
	}

	public static void setOfflineFrontAndBackVoice(boolean offlineFrontAndBackVoice) {
		AsrRuntimeParams.offlineFrontAndBackVoice = offlineFrontAndBackVoice;
	}

	public static float getOnlineWakeWordScore() {
		return onlineWakeWordScore;
	}

	public static void setOnlineWakeWordScore(float onlineWakeWordScore) {
		AsrRuntimeParams.onlineWakeWordScore = onlineWakeWordScore;
	}

	public static boolean isOnlineCheckWakeWord() {
		return onlineCheckWakeWord;
	}

	public static void setOnlineCheckWakeWord(boolean onlineCheckWakeWord) {
		AsrRuntimeParams.onlineCheckWakeWord = onlineCheckWakeWord;
	}

	public static float getCmdWakeUpScore() {
		return cmdWakeUpScore;
	}

	public static void setCmdWakeUpScore(float cmdWakeUpScore) {
		AsrRuntimeParams.cmdWakeUpScore = cmdWakeUpScore;
	}

	public static String getOfflineEngineVersion() {
		return offlineEngineVersion;
	}

	public static void setOfflineEngineVersion(String offlineEngineVersion) {
		if (!TextUtils.isEmpty(offlineEngineVersion)) {
			AsrRuntimeParams.offlineEngineVersion = offlineEngineVersion;
		}
	}

	public static AltemexVprEngine getVprEngine() {
		return vprEngine;
	}

	public static void setVprEngine(AltemexVprEngine vprEngine) {
		AsrRuntimeParams.vprEngine = vprEngine;
	}

	public static byte[] getWakeUpBuffer() {
		// Concatenation logs the array's type and identity hash, not its contents; a null buffer
		// logs 'null'.
		SdkLogMgr.d("getWakeUpBuffer:"+wakeUpBuffer);
		return wakeUpBuffer;
	}

	public static void setWakeUpBuffer(byte[] wakeUpBuffer) {
		SdkLogMgr.d("setWakeUpBuffer:"+wakeUpBuffer);
		AsrRuntimeParams.wakeUpBuffer = wakeUpBuffer;
	}

	public static byte[] getWakeUpBufferLong() {
		SdkLogMgr.d("getWakeUpBufferLong:"+wakeUpBufferLong);
		return wakeUpBufferLong;
	}

	public static void setWakeUpBufferLong(byte[] wakeUpBufferLong) {
		SdkLogMgr.d("setWakeUpBufferLong:"+wakeUpBufferLong);
		AsrRuntimeParams.wakeUpBufferLong = wakeUpBufferLong;
	}

	public static boolean isUseOfflineCompile() {
		return useOfflineCompile;
	}

	public static void setUseOfflineCompile(boolean useOfflineCompile) {
		AsrRuntimeParams.useOfflineCompile = useOfflineCompile;
	}

	public static List<String> getWakeUpWordList() {
		// Returns the live list, and later setWakeUpWordList calls change its contents in place.
		return wakeUpWordList;
	}

	public static void setWakeUpWordList(List<String> wakeUpWords) {
		// Clears, then copies, so the list object itself never changes. Passing the list returned
		// by getWakeUpWordList clears it first and leaves it empty. A null argument throws only
		// after the clear has run.
		wakeUpWordList.clear();
		wakeUpWordList.addAll(wakeUpWords);
	}

	public static float getWakeUpScoreLow() {
		return wakeUpScoreLow;
	}

	public static void setWakeUpScoreLow(float wakeUpScoreLow) {
		AsrRuntimeParams.wakeUpScoreLow = wakeUpScoreLow;
	}

	public static float getWakeUpScore() {
		return wakeUpScore;
	}

	public static void setWakeUpScore(float wakeUpScore) {
		AsrRuntimeParams.wakeUpScore = wakeUpScore;
	}

	public static int getWakeUpInterval() {
		return wakeUpInterval;
	}

	public static void setWakeUpInterval(int wakeUpInterval) {
		AsrRuntimeParams.wakeUpInterval = wakeUpInterval;
	}

	public static int getWakeUpModelId() {
		return wakeUpModelId;
	}

	public static void setWakeUpModelId(int wakeUpModelId) {
		AsrRuntimeParams.wakeUpModelId = wakeUpModelId;
	}

	public static int getAsrModelId() {
		return asrModelId;
	}

	public static void setAsrModelId(int asrModelId) {
		AsrRuntimeParams.asrModelId = asrModelId;
	}

	public static float getWakeUpScoreHigh() {
		return wakeUpScoreHigh;
	}

	public static void setWakeUpScoreHigh(float wakeUpScoreHigh) {
		AsrRuntimeParams.wakeUpScoreHigh = wakeUpScoreHigh;
	}

	public static int getWakeUpSleepInterval() {
		return wakeUpSleepInterval;
	}

	public static void setWakeUpSleepInterval(int wakeUpSleepInterval) {
		AsrRuntimeParams.wakeUpSleepInterval = wakeUpSleepInterval;
	}

	/**
	 * 离线识别器 bunch frame 选项，初始化时通过 UalOFASetOptionInt(900, ...) 设置
	 */
	public static int getBunchFrame() {
		return bunchFrame;
	}

	/**
	 * Read only at engine init, so a new value reaches the recognizer only through another init.
	 */
	public static void setBunchFrame(int bunchFrame) {
		AsrRuntimeParams.bunchFrame = bunchFrame;
	}

	/**
	 * 离线语言选项，通过 UalOFAGrammarCompilerSetOptionInt(handle, 800, ...) 及
	 * UalOFASetOptionInt(800, ...) 设置
	 */
	public static int getOfflineLanguage() {
		return offlineLanguage;
	}

	/**
	 * A new value affects the next JSGF load or vocab compile, not what is already compiled.
	 */
	public static void setOfflineLanguage(int offlineLanguage) {
		AsrRuntimeParams.offlineLanguage = offlineLanguage;
	}

	public static boolean isDoubleCheckWakeUpWord() {
		return doubleCheckWakeUpWord;
	}

	public static void setDoubleCheckWakeUpWord(boolean doubleCheckWakeUpWord) {
		AsrRuntimeParams.doubleCheckWakeUpWord = doubleCheckWakeUpWord;
	}
}
