package com.altemex.sdk.asr.param;

/**
 * Chooses where recognition runs; ONLINE is the default.
 */
public enum AltemexAsrMode {
	/**
	 * 混合识别模式
	 */
	MIX,
	/**
	 * 在线识别模式
	 */
	ONLINE,
	/**
	 * 离线识别模式
	 */
	OFFLINE;

}
