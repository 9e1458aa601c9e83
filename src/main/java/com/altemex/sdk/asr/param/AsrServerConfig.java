package com.altemex.sdk.asr.param;

/**
 * The recognition (TR) server. Host and port start from the system properties altemex.asrHost and
 * altemex.asrPort (default 127.0.0.1:8080, this machine); ASR_OPTION_TR_ADDRESS changes them.
 */
public final class AsrServerConfig {

	/**
	 * Both properties are read once, at class load; a later change to them needs the setters.
	 */
	private static String host = System.getProperty("altemex.asrHost", "127.0.0.1"); // 服务器地址
	/**
	 * Integer.getInteger also falls back to 8080 when the property is not a valid integer.
	 */
	private static int port = Integer.getInteger("altemex.asrPort", 8080); // 服务器端口
	private static String serverPath = ""; // 设备激活token
	private static int serverType = 0; // 服务类型

	private AsrServerConfig() {
	}

	public static String getHost() {
		return host;
	}

	public static void setHost(String host) {
		AsrServerConfig.host = host;
	}

	public static int getPort() {
		return port;
	}

	public static void setPort(int port) {
		AsrServerConfig.port = port;
	}

	public static String getServerPath() {
		return serverPath;
	}

	public static void setServerPath(String serverPath) {
		AsrServerConfig.serverPath = serverPath;
	}

	public static int getServerType() {
		return serverType;
	}
}
