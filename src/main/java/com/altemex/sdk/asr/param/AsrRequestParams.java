/*
 * Holds the online request options as static fields and turns them into one semicolon-separated
 * key=value string through toParamString. Codec, format, product line, sample rate and text format
 * have only private setters, so code outside this class cannot change them. The oneshot key comes
 * from setLastWakeUpWord, and the VAD times are read from AsrParams when the string is built. The
 * string therefore reflects the settings at call time, not at the time each value was set.
 */
package com.altemex.sdk.asr.param;

import android.text.TextUtils;

public final class AsrRequestParams {

	private static String audioCodec = "opus"; // 音频编码
	private static String audioFormat = "audio/x-wav"; // 音频格式
	private static String modelType = "general"; // 模型类型
	private static boolean oneshotEnabled = false; //  是否开启oneShot
	private static int oneshotVersion = 1; //  oneShot版本
	/**
	 * Stays empty until setLastWakeUpWord or setOneshotKey is called, and is sent only in the
	 * oneshot version 2 block.
	 */
	private static String oneshotKey = ""; //  oneshot Key
	private static String productLine = "normal"; // 产品类型
	private static String sampleRate = "16k"; // 音频采样率
	private static boolean serverVad = true; // 是否开启服务Vad
	private static String textFormat = "json"; // 返回结果样式
	private static boolean variable = true; // 是否是分段返回结果
	private static String voiceField = "near"; // 音频场景:far(远场),near(近场)
	/**
	 * Sent to the online client as option 1028, not in the request string.
	 */
	private static int opusCompressRatio = 8; //  opus 压缩比
	private static String language = "cn"; //  语言选择
	private static boolean punctuated =false;//使返回结果包含标点符号
	private static String punctuatedType = "default";//标点符号的格式
	private static boolean returnTimePoint=false;//是否返回识别结果时间点
	private static int falseAlarm =0;//降误唤醒
	private static boolean confidenceMeasure=false;//是否返回置信度
	private static float threshold=0.0f;//置信度阈值
	private static boolean bestResultReturn=false;//是否取识别结果的best
	private static String extraParams=""; //自定义识别参数
	private static int domainsPenalty =0;//识别权重
	/**
	 * Only a getter exists, so within this class the value stays 0.
	 */
	private static int wakeUpAudioMode = 0;//唤醒词音频处理:1 = 清空缓存中的唤醒词音频
	
	private AsrRequestParams() {
	}

	public static int getOneshotVersion() {
		return oneshotVersion;
	}

	public static void setOneshotVersion(int oneshotVersion) {
		AsrRequestParams.oneshotVersion = oneshotVersion;
	}

	public static int getDomainsPenalty() {
		return domainsPenalty;
	}

	public static void setDomainsPenalty(int domainsPenalty) {
		AsrRequestParams.domainsPenalty = domainsPenalty;
	}

	private static String getAudioCodec() {
		return audioCodec;
	}

	private static void setAudioCodec(String audioCodec) {
		AsrRequestParams.audioCodec = audioCodec;
	}

	private static String getAudioFormat() {
		return audioFormat;
	}

	private static void setAudioFormat(String audioFormat) {
		AsrRequestParams.audioFormat = audioFormat;
	}

	public static String getModelType() {
		return modelType;
	}

	public static void setModelType(String modelType) {
		AsrRequestParams.modelType = modelType;
	}

	private static boolean isOneshotEnabled() {
		return oneshotEnabled;
	}

	public static void setOneshotEnabled(boolean oneshotEnabled) {
		AsrRequestParams.oneshotEnabled = oneshotEnabled;
	}

	private static String getOneshotKey() {
		return oneshotKey;
	}

	public static void setOneshotKey(String oneshotKey) {
		AsrRequestParams.oneshotKey = oneshotKey;
	}

	/**
	 * The last wake-up word is the oneshot key sent with the next one-shot request.
	 */
	public static void setLastWakeUpWord(String lastWakeUpWord) {
		setOneshotKey(lastWakeUpWord);
	}

	public static int getWakeUpAudioMode() {
		return wakeUpAudioMode;
	}

	private static String getProductLine() {
		return productLine;
	}

	private static void setProductLine(String productLine) {
		AsrRequestParams.productLine = productLine;
	}

	private static String getSampleRate() {
		return sampleRate;
	}

	private static void setSampleRate(String sampleRate) {
		AsrRequestParams.sampleRate = sampleRate;
	}

	public static boolean isReturnTimePoint() {
		return returnTimePoint;
	}

	public static void setReturnTimePoint(boolean returnTimePoint) {
		AsrRequestParams.returnTimePoint = returnTimePoint;
	}

	public static boolean isServerVad() {
		return serverVad;
	}

	public static void setServerVad(boolean serverVad) {
		AsrRequestParams.serverVad = serverVad;
	}

	private static String getTextFormat() {
		return textFormat;
	}

	private static void setTextFormat(String textFormat) {
		AsrRequestParams.textFormat = textFormat;
	}

	public static boolean isVariable() {
		return variable;
	}

	public static void setVariable(boolean variable) {
		AsrRequestParams.variable = variable;
	}

	public static String getVoiceField() {
		return voiceField;
	}

	public static void setVoiceField(String voiceField) {
		AsrRequestParams.voiceField = voiceField;
	}

	public static int getOpusCompressRatio() {
		return opusCompressRatio;
	}

	public static void setOpusCompressRatio(int opusCompressRatio) {
		AsrRequestParams.opusCompressRatio = opusCompressRatio;
	}

	public static String getLanguage() {
		return language;
	}

	public static void setLanguage(String language) {
		AsrRequestParams.language = language;
	}
	
	public static boolean isPunctuated() {
		return punctuated;
	}

	public static void setPunctuated(boolean punctuated) {
		AsrRequestParams.punctuated = punctuated;
	}

	public static String getPunctuatedType() {
		return punctuatedType;
	}

	public static void setPunctuatedType(String punctuatedType) {
		AsrRequestParams.punctuatedType = punctuatedType;
	}

	private static boolean isServerVadActive() {
		return serverVad;
	}

	public static int getFalseAlarm() {
		return falseAlarm;
	}

	public static void setFalseAlarm(int falseAlarm) {
		AsrRequestParams.falseAlarm = falseAlarm;
	}

	public static boolean isConfidenceMeasure() {
		return confidenceMeasure;
	}

	public static void setConfidenceMeasure(boolean confidenceMeasure) {
		AsrRequestParams.confidenceMeasure = confidenceMeasure;
	}

	public static float getThreshold() {
		return threshold;
	}

	public static void setThreshold(float threshold) {
		AsrRequestParams.threshold = threshold;
	}

	public static boolean isBestResultReturn() {
		return bestResultReturn;
	}

	public static void setBestResultReturn(boolean bestResultReturn) {
		AsrRequestParams.bestResultReturn = bestResultReturn;
	}
	
	public static String getExtraParams() {
		return extraParams;
	}

	public static void setExtraParams(String extraParams) {
		AsrRequestParams.extraParams = extraParams;
	}

	/**
	 * 获取拼接后的请求参数
	 *
	 * @return 请求参数字符串
	 */
	public static String toParamString() {
		// Keys are written in a fixed order with values concatenated as they are, without
		// escaping. The defaults give
		// 'audioCodec=opus;audioFormat=audio/x-wav;modelType=general;oneshot=false;productLine=normal;sampleRate=16k;serverVad=true;start_sil=5.0;vad_time=0.4;...'.
		StringBuilder mSb = new StringBuilder();
		mSb.append("audioCodec=" + getAudioCodec());
		mSb.append(";audioFormat=" + getAudioFormat());
		mSb.append(";modelType=" + getModelType());
		// Both conditions are needed. With oneshotEnabled true but version 1, the else branch
		// still writes 'oneshot=false' and no key. With version 2 the block writes 'oneshot=true',
		// 'oneshot_version=2.0', the key and the front VAD time.
		if(oneshotEnabled && oneshotVersion==2){
			mSb.append(";oneshot=" + isOneshotEnabled());
			mSb.append(";oneshot_version=2.0");
			mSb.append(";oneshot_key=" + getOneshotKey());
			mSb.append(";oneshot_vad_time=" + AsrParams.getVadFrontTime());
		}else{
			mSb.append(";oneshot=" +"false");
		}
		mSb.append(";productLine=" + getProductLine());
		mSb.append(";sampleRate=" + getSampleRate());
		mSb.append(";serverVad=" + isServerVad());
		// start_sil is written even when oneshot_vad_time already carries the same front time.
		mSb.append(";start_sil=" + AsrParams.getVadFrontTime());
		mSb.append(";vad_time=" + AsrParams.getVadBackTime());
		mSb.append(";textFormat=" + getTextFormat());
		mSb.append(";variable=" + isVariable());
		mSb.append(";voiceField=" + getVoiceField());
		mSb.append(";lang=" + getLanguage());
		mSb.append(";punctuated=" + isPunctuated());
		mSb.append(";punctuated_type=" + getPunctuatedType());
		mSb.append(";best_result_return=" + isBestResultReturn());
		mSb.append(";false_alarm=" + getFalseAlarm());
		mSb.append(";confidence_measure=" + isConfidenceMeasure());
		// Floats use Java's default formatting, so the default threshold is written as
		// 'threshold=0.0'.
		mSb.append(";threshold=" + getThreshold());
		mSb.append(";ret_time_point=" + isReturnTimePoint());
		mSb.append(";domains_penalty=" + getDomainsPenalty());
		
		// TextUtils.isEmpty is true for both null and an empty string, so either adds nothing.
		// Otherwise the text follows one ';' and must already be key=value pairs, e.g.
		// 'foo=1;bar=2'.
		if(!TextUtils.isEmpty(extraParams))
			mSb.append(";" + getExtraParams());

		return mSb.toString();
	}

}
