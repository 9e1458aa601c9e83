package com.altemex.sdk.asr.param;

/**
 * Chooses which engines are set up at startup; MIX is the default.
 */
public enum AltemexAsrInitMode {
	
	/**
	 * 混合模式
	 */
	MIX,
	/**
	 * 在线模式
	 */
	ONLINE,
	/**
	 * 离线模式
	 */
	OFFLINE;

}
