package com.altemex.sdk.tts.param;

/**
 * Chooses which engines are initialized.
 */
public enum AltemexTtsInitMode {

    //混合初始化模式，同时初始化在线与离线模块
    MIX,
    //在线初始化模式，只初始化在线模式
    ONLINE,
    //离线初始化模式，只初始化离线模式
    OFFLINE;
}
