/*
 * Names the numeric codes and string keys shared by the ASR code, plus a fixed JSON error result.
 * Some of the string keys (asr_recongize, last, retTag, text) match the fields of that error
 * template, which also sets retTag to "nlu".
 */
package com.altemex.sdk.asr.constant;

public final class AsrConstants {
    private AsrConstants() {
    }

    /**
     * Each CODE_n constant's name repeats its value, so the name alone says nothing about its use.
     */
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_9 = 9;
    public static final int CODE_14 = 14;
    public static final int CODE_34 = 34;
    public static final int CODE_1015 = 1015;
    public static final int CODE_60 = 60;
    public static final int CODE_61 = 61;
    public static final int CODE_201 = 201;
    public static final int CODE_6 = 6;
    public static final int CODE_207 = 207;
    public static final int CODE_21 = 21;
    public static final int CODE_5 = 5;
    public static final int CODE_22 = 22;
    public static final int CODE_1028 = 1028;


    /**
     * These keys and values are plain strings and must match the field names and values of the
     * JSON being read or built exactly, including the spelling "asr_recongize".
     */
    public static final String NULL_VALUE = "null";
    public static final String NO_VALUE = "no";
    public static final String VARIABLE_TYPE = "variable";
    public static final String FORMAL_TYPE = "formal";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LAST = "last";
    public static final String KEY_ASR_RECOGNIZE = "asr_recongize";
    public static final String KEY_TEXT = "text";
    public static final String KEY_NLU = "nlu";
    public static final String KEY_RET_TAG = "retTag";


    /*** 错误结果模板 **/
    public static final String ERROR_JSON_TEMPLATE =
            "{\n" +
                    "    \"asr_recongize\":\" \",\n" +
                    "    \"rc\":2,\n" +
                    "    \"last\":true,\n" +
                    "    \"returnCode\":0,\n" +
                    "    \"code\":\"ANSWER\",\n" +
                    "    \"retTag\":\"nlu\",\n" +
                    "    \"service\":\"cn.yunzhisheng.error\",\n" +
                    "    \"nluProcessTime\":\"0\",\n" +
                    "    \"text\":\"\",\n" +
                    "    \"history\":\"cn.yunzhisheng.error\",\n" +
                    "    \"error\":{\n" +
                    "        \"code\":\"2040\",\n" +
                    "        \"message\":\"text参数缺失或无效gmf\"\n" +
                    "    }\n" +
                    "}";

}
