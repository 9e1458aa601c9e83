/*
 * Holds process-wide synthesis settings in static fields, with plain getters and setters and no
 * validation, so every caller sees the latest value set anywhere. Host and port are read when a
 * handle is created. Voice settings are read when each request's thread starts, so changes to them
 * reach the next createHandle or speak. The debug flag is read for every chunk, so it can change
 * mid-request. toOnlineEngineParam turns the current voice settings into the string handed to the
 * online engine.
 */
package com.altemex.sdk.tts.param;

import com.altemex.sdk.utils.SdkLogMgr;

public final class TtsParams {
    /**
     * Read by the online thread for every synthesized chunk, so toggling it affects a request
     * already in progress.
     */
    private static boolean debugEnabled = false;//调试开关
    private static int volume = 50;//合成音量
    /**
     * The default comes from a system property read once when the class loads, with a loopback
     * fallback.
     */
    private static String host = System.getProperty("altemex.ttsHost", "127.0.0.1");//服务器地址
    private static int port = 80;//服务器端口号
    private static AltemexTtsPlayMode playMode = AltemexTtsPlayMode.OFFLINE;//SDK播放的TTS模式，默认为offline
    private static AltemexTtsInitMode initMode = AltemexTtsInitMode.MIX;//SDK初始化模式， 默认为MIX
    private static int bufferSize = 300;//缓冲长度
    private static int pitch = 70;//声音音调
    private static String accessKey = null;//在线合成密钥
    private static String resourcePath = null;//离线合成资源路径
    private static int audioChunkSize = 12000;//每次读取合成数据与写入播放器的字节数
    private static int speed = 65;//语速
    private static int startMute = 50;//前端静音时间
    private static int endMute = 50;//后端静音时间
    private static String voiceName = "xiaoli";//发音人
    /**
     * Also embedded in the online parameter string and in the debug PCM file name.
     */
    private static int sampleRate = 22050;//采样率

    private TtsParams() {
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        TtsParams.debugEnabled = debugEnabled;
    }

    public static int getVolume() {
        return volume;
    }

    /**
     * No range check is done; the value goes to the online engine unchanged as vol.
     */
    public static void setVolume(int volume) {
        TtsParams.volume = volume;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        TtsParams.host = host;
    }

    public static int getPort() {
        return port;
    }

    /**
     * Stored as an int but sent to the native create call as its decimal string; no range check is
     * done.
     */
    public static void setPort(int port) {
        TtsParams.port = port;
    }

    public static AltemexTtsPlayMode getPlayMode() {
        return playMode;
    }

    public static void setPlayMode(AltemexTtsPlayMode playMode) {
        TtsParams.playMode = playMode;
    }

    public static AltemexTtsInitMode getInitMode() {
        return initMode;
    }

    public static void setInitMode(AltemexTtsInitMode initMode) {
        TtsParams.initMode = initMode;
    }

    public static int getBufferSize() {
        return bufferSize;
    }

    public static void setBufferSize(int bufferSize) {
        TtsParams.bufferSize = bufferSize;
    }

    public static int getPitch() {
        return pitch;
    }

    public static void setPitch(int pitch) {
        TtsParams.pitch = pitch;
    }

    public static String getAccessKey() {
        return accessKey;
    }

    public static void setAccessKey(String accessKey) {
        TtsParams.accessKey = accessKey;
    }

    public static String getResourcePath() {
        return resourcePath;
    }

    public static void setResourcePath(String resourcePath) {
        TtsParams.resourcePath = resourcePath;
    }

    public static int getAudioChunkSize() {
        return audioChunkSize;
    }

    public static void setAudioChunkSize(int audioChunkSize) {
        TtsParams.audioChunkSize = audioChunkSize;
    }

    public static int getSpeed() {
        return speed;
    }

    public static void setSpeed(int speed) {
        TtsParams.speed = speed;
    }

    public static int getStartMute() {
        return startMute;
    }

    public static void setStartMute(int startMute) {
        TtsParams.startMute = startMute;
    }

    public static int getEndMute() {
        return endMute;
    }

    public static void setEndMute(int endMute) {
        TtsParams.endMute = endMute;
    }

    public static String getVoiceName() {
        return voiceName;
    }

    /**
     * A null voice name would be appended by StringBuilder as the text null.
     */
    public static void setVoiceName(String voiceName) {
        TtsParams.voiceName = voiceName;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    public static void setSampleRate(int sampleRate) {
        TtsParams.sampleRate = sampleRate;
    }


    /**
     * Builds semicolon-terminated key=value pairs from speed, volume, voice, start mute, end mute
     * and sample rate; pitch, buffer size, chunk size and the access key are left out. With
     * default settings it returns spd=65;vol=50;vcn=xiaoli;smt=50;emt=50;sampleRate=22050; and
     * each value is appended as it stands.
     */
    public static String toOnlineEngineParam() {
        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append("spd=").append(speed).append(";")
                .append("vol=").append(volume).append(";")
                .append("vcn=").append(voiceName).append(";")
                .append("smt=").append(startMute).append(";")
                .append("emt=").append(endMute).append(";")
                .append("sampleRate=").append(sampleRate).append(";");
        SdkLogMgr.d("toOnlineEngineParam:" + paramBuilder.toString());
        return paramBuilder.toString();
    }

}
