/*
 * Holds three negative integer error codes whose names repeat their values.
 */
package com.altemex.sdk.asr.constant;

public final class AsrErrorCode {


    private AsrErrorCode() {
    }

    public static final int CODE_MINUS_10 = -10;

    public static final int CODE_MINUS_9 = -9;
    public static final int CODE_MINUS_1 = -1;



}
