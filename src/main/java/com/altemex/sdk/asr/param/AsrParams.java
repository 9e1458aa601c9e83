/*
 * Holds process-wide audio and recognition settings as static fields with plain getters and
 * setters, and the private constructor prevents instances. Setters store any value without checks.
 * The fields are neither volatile nor locked, so a value set on one thread is not guaranteed to be
 * visible on another without outside synchronization. AsrRequestParams reads the VAD front and
 * back times from here each time it builds its request string.
 */
package com.altemex.sdk.asr.param;

public class AsrParams {
	private static boolean saveRecord = false;//是否保存录音
	private static boolean callBackVolume = false;//是否回调录音音量值
	private static boolean needUseVprIdentify =false;//是否开启声纹识别
	private static boolean uploadWakeUpWord =true;//是否上传唤醒词
	private static AltemexAsrInitMode initMode = AltemexAsrInitMode.MIX;//初始化方式
	/**
	 * Init mode and recognition mode default to different values, MIX and ONLINE, and each is set
	 * on its own.
	 */
	private static AltemexAsrMode asrMode = AltemexAsrMode.ONLINE;//识别模式
	private static boolean vadEnable = false;//是否开启VAD
	/**
	 * toParamString sends this as start_sil and, when oneshot version 2 is on, also as
	 * oneshot_vad_time. The float prints as '5.0'.
	 */
	private static float vadFrontTime = 5;//语音前断点时间
	/**
	 * Sent as vad_time with no range check, so setVadBackTime(-1) yields 'vad_time=-1.0' in the
	 * request string.
	 */
	private static float vadBackTime = 0.4f;//语音后断点时间
	private static int vadIgnoreTime = 1000;//vad忽略时间
	private static int voiceRestrain = 500;//自定义VAD
	private static float voiceRestrainValue = 0.20f;//自定义VAD的能量阀值
	private static boolean asrResultWithType = true;//识别结果是否带类型
	private static boolean returnOriginResult = false;//是否返回原始识别结果
	/**
	 * Used only when device activation is turned on; the default comes from the setting
	 * altemex.deviceUrl (this machine).
	 */
	private static String deviceUrl=System.getProperty("altemex.deviceUrl", "http://127.0.0.1:8080/rest/v2/device/activate");//设备激活地址
	private static boolean needDeviceActive =false;//是否进行设备激活
	/**
	 * The default of 1600 is five times the default record buffer size of 320.
	 */
	private static int asrBufferSize=1600;//识别时每次写入数据大小
	private static int aecMicChannel=0;//回声消除时mic的通道
	private static int recordBufferSize = 320;//录音buffer大小
	private static int wakeUpBufferSize = 320;//唤醒buffer大小
	private static int maxVolume=100;//音量范围
	private static boolean deviceCanRotate=false;//设备是否可旋转
	
	private AsrParams(){}
	
	public static boolean isUploadWakeUpWord() {
		return uploadWakeUpWord;
	}

	public static void setUploadWakeUpWord(boolean uploadWakeUpWord) {
		AsrParams.uploadWakeUpWord = uploadWakeUpWord;
	}

	public static boolean isNeedUseVprIdentify() {
		return needUseVprIdentify;
	}

	public static void setNeedUseVprIdentify(boolean needUseVprIdentify) {
		AsrParams.needUseVprIdentify = needUseVprIdentify;
	}

	public static boolean isSaveRecord() {
		return saveRecord;
	}

	public static void setSaveRecord(boolean saveRecord) {
		AsrParams.saveRecord = saveRecord;
	}


	public static boolean isReturnOriginResult() {
		return returnOriginResult;
	}

	public static void setReturnOriginResult(boolean returnOriginResult) {
		AsrParams.returnOriginResult = returnOriginResult;
	}

	public static int getAsrBufferSize() {
		return asrBufferSize;
	}

	public static void setAsrBufferSize(int asrBufferSize) {
		AsrParams.asrBufferSize = asrBufferSize;
	}

	public static int getAecMicChannel() {
		return aecMicChannel;
	}

	public static void setAecMicChannel(int aecMicChannel) {
		AsrParams.aecMicChannel = aecMicChannel;
	}

	public static boolean isCallBackVolume() {
		return callBackVolume;
	}

	public static void setCallBackVolume(boolean callBackVolume) {
		AsrParams.callBackVolume = callBackVolume;
	}

	public static int getVadIgnoreTime() {
		return vadIgnoreTime;
	}

	public static void setVadIgnoreTime(int vadIgnoreTime) {
		AsrParams.vadIgnoreTime = vadIgnoreTime;
	}

	public static boolean isAsrResultWithType() {
		return asrResultWithType;
	}

	public static void setAsrResultWithType(boolean asrResultWithType) {
		AsrParams.asrResultWithType = asrResultWithType;
	}

	public static AltemexAsrInitMode getInitMode() {
		return initMode;
	}
	
	/**
	 * Accepts null as well; getInitMode then returns null.
	 */
	public static void setInitMode(AltemexAsrInitMode initMode){
		AsrParams.initMode=initMode;
	}

	public static boolean isVadEnable() {
		return vadEnable;
	}

	public static void setVadEnable(boolean vadEnable) {
		AsrParams.vadEnable = vadEnable;
	}

	public static int getVoiceRestrain() {
		return voiceRestrain;
	}

	public static void setVoiceRestrain(int voiceRestrain) {
		AsrParams.voiceRestrain = voiceRestrain;
	}
	public static float getVoiceRestrainValue() {
		return voiceRestrainValue;
	}

	public static void setVoiceRestrainValue(float voiceRestrainValue) {
		AsrParams.voiceRestrainValue = voiceRestrainValue;
	}

	public static String getDeviceUrl() {
		return deviceUrl;
	}

	public static void setDeviceUrl(String deviceUrl) {
		// Replaces the address read from the system property at class load, for every later
		// reader.
		AsrParams.deviceUrl = deviceUrl;
	}

	public static boolean isNeedDeviceActive() {
		return needDeviceActive;
	}

	public static void setNeedDeviceActive(boolean needDeviceActive) {
		AsrParams.needDeviceActive = needDeviceActive;
	}

	public static int getMaxVolume() {
		return maxVolume;
	}

	/**
	 * Any int is accepted, including 0 or negative values.
	 */
	public static void setMaxVolume(int maxVolume) {
		AsrParams.maxVolume = maxVolume;
	}

	public static int getRecordBufferSize() {
		return recordBufferSize;
	}

	public static void setRecordBufferSize(int recordBufferSize) {
		AsrParams.recordBufferSize = recordBufferSize;
	}

	public static int getWakeUpBufferSize() {
		return wakeUpBufferSize;
	}

	public static void setWakeUpBufferSize(int wakeUpBufferSize) {
		AsrParams.wakeUpBufferSize = wakeUpBufferSize;
	}

	public static AltemexAsrMode getAsrMode() {
		return asrMode;
	}

	public static void setAsrMode(AltemexAsrMode asrMode) {
		AsrParams.asrMode = asrMode;
	}

	public static float getVadFrontTime() {
		return vadFrontTime;
	}

	public static void setVadFrontTime(float vadFrontTime) {
		AsrParams.vadFrontTime = vadFrontTime;
	}

	public static float getVadBackTime() {
		return vadBackTime;
	}

	public static void setVadBackTime(float vadBackTime) {
		AsrParams.vadBackTime = vadBackTime;
	}

	public static boolean isDeviceCanRotate() {
		return deviceCanRotate;
	}

	public static void setDeviceCanRotate(boolean deviceCanRotate) {
		AsrParams.deviceCanRotate = deviceCanRotate;
	}
	
	
}
