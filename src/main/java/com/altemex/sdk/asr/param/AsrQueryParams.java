/*
 * Keeps recognition and NLU options in static fields shared by the whole process. They are set one
 * by one through the setters and read back by toQueryString, which joins them in a fixed order as
 * key=value pairs separated by semicolons.
 */
package com.altemex.sdk.asr.param;

import android.text.TextUtils;

/**
 * Static NLU settings joined by toQueryString into the string sent with online recognition
 * (native option 201).
 */
public final class AsrQueryParams {

	/**
	 * Every field starts as false or empty, so an untouched class yields each key with a false or
	 * empty value.
	 */
	private static boolean audioUrl = false; // 是否返回音频地址
	private static boolean fullDuplex = false; // 是否全双工
	private static boolean filterNameEnabled = false; // 是否开启语义理解
	private static String scenario = ""; // 语义场景
	private static String ver = ""; // 语义版本
	private static String filterName = ""; // 语义过滤名
	private static String filterUrl = ""; // 语义过滤地址
	private static String additionalService = ""; // 附加服务
	private static String gps = ""; // 位置
	private static String city = ""; // 城市
	private static String extraParams = ""; // 自定义语义参数
	private static String wakeupWord = ""; // 唤醒词

	private AsrQueryParams() {
	}

	public static boolean isAudioUrl() {
		return audioUrl;
	}

	public static void setAudioUrl(boolean audioUrl) {
		AsrQueryParams.audioUrl = audioUrl;
	}

	public static boolean isFullDuplex() {
		return fullDuplex;
	}

	public static void setFullDuplex(boolean fullDuplex) {
		AsrQueryParams.fullDuplex = fullDuplex;
	}

	public static boolean isFilterNameEnabled() {
		return filterNameEnabled;
	}

	public static void setFilterNameEnabled(boolean filterNameEnabled) {
		AsrQueryParams.filterNameEnabled = filterNameEnabled;
	}

	public static String getScenario() {
		return scenario;
	}

	public static void setScenario(String scenario) {
		// A null passed to a String setter is not rejected, and toQueryString then writes it as
		// "null", e.g. "scenario=null".
		AsrQueryParams.scenario = scenario;
	}

	public static String getVer() {
		return ver;
	}

	public static void setVer(String ver) {
		AsrQueryParams.ver = ver;
	}

	public static String getFilterName() {
		return filterName;
	}

	public static void setFilterName(String filterName) {
		AsrQueryParams.filterName = filterName;
	}

	public static String getFilterUrl() {
		return filterUrl;
	}

	public static void setFilterUrl(String filterUrl) {
		AsrQueryParams.filterUrl = filterUrl;
	}

	public static String getAdditionalService() {
		return additionalService;
	}

	public static void setAdditionalService(String additionalService) {
		AsrQueryParams.additionalService = additionalService;
	}

	public static String getGps() {
		return gps;
	}

	public static void setGps(String gps) {
		AsrQueryParams.gps = gps;
	}

	public static String getCity() {
		return city;
	}

	public static void setCity(String city) {
		AsrQueryParams.city = city;
	}

	public static String getExtraParams() {
		return extraParams;
	}

	public static void setExtraParams(String extraParams) {
		AsrQueryParams.extraParams = extraParams;
	}

	public static String getWakeupWord() {
		return wakeupWord;
	}

	public static void setWakeupWord(String wakeupWord) {
		AsrQueryParams.wakeupWord = wakeupWord;
	}

	/**
	 * 获取拼接后的语义参数, e.g. "filterNameEnabled=false;scenario=;ver=;...;wakeupWord=".
	 * filterNameEnabled=true asks for an NLU result; extra parameters are appended raw.
	 */
	public static String toQueryString() {
		StringBuilder mSb = new StringBuilder();
		// The order is fixed: filterNameEnabled first, wakeupWord last, then any extra text. With
		// filterNameEnabled true and scenario "music", the result starts
		// "filterNameEnabled=true;scenario=music;ver=;".
		mSb.append("filterNameEnabled=" + isFilterNameEnabled());
		mSb.append(";scenario=" + getScenario());
		mSb.append(";ver=" + getVer());
		mSb.append(";filterName=" + getFilterName());
		mSb.append(";filterUrl=" + getFilterUrl());
		mSb.append(";additionalService=" + getAdditionalService());
		mSb.append(";gps=" + getGps());
		mSb.append(";city=" + getCity());
		mSb.append(";audioUrl=" + isAudioUrl());
		mSb.append(";fullDuplex=" + isFullDuplex());
		mSb.append(";wakeupWord=" + getWakeupWord());
		// isEmpty covers both null and "", so no trailing separator is added. An extraParams of
		// "a=1;b=2" gives "...;wakeupWord=;a=1;b=2". Values are joined unescaped, so a ';' inside
		// any value also reads as a separator.
		if (!TextUtils.isEmpty(extraParams))
			mSb.append(";" + getExtraParams());
		return mSb.toString();
	}
}
