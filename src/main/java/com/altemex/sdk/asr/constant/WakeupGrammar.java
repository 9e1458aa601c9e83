/*
 * Builds a JSGF wake-up grammar by putting a set of hotwords into a fixed template, and names four
 * status codes in the 800 range.
 */
package com.altemex.sdk.asr.constant;

import com.altemex.sdk.utils.SdkLogMgr;

import java.util.HashSet;

public final class WakeupGrammar {

    private WakeupGrammar() {
    }

    /**
     * These four status values are consecutive, from 800 to 803.
     */
    public static final int STATUS_800 = 800;
    public static final int STATUS_801 = 801;
    public static final int STATUS_802 = 802;
    public static final int STATUS_803 = 803;

    /***  唤醒 Grammar 模板 JSGF_TEMPLATE */
    public static final String JSGF_TEMPLATE = "#JSGF V1.0 utf-8 cn;\n"
            + "grammar wakeup;\n" +
            "public <main> = ( \"<s>\" (\n"
            + "你好魔方\n"
            + ") \"</s>\" );";

    /***  根据hotword 替换模板 JSGF_TEMPLATE 字符串，产生Grammar*/
    public static String buildJsgf(HashSet<String> hotwords) {
        StringBuilder jsgfBuilder = new StringBuilder();
        int size = hotwords.size(), index = 0;
        for (String hotword : hotwords) {
            jsgfBuilder.append(hotword);
            // The separator goes only between entries, so {"a","b"} gives "a|b", one word gives no
            // separator, and an empty set gives an empty alternative list; the order follows
            // HashSet iteration, not insertion.
            if (index != size - 1) {
                jsgfBuilder.append("|");
            }
            index++;
        }
        // Replaces the sample wake phrase inside JSGF_TEMPLATE, so the template must keep that
        // exact phrase for the replacement to take effect.
        String wakeJsgf = WakeupGrammar.JSGF_TEMPLATE.replace("你好魔方", jsgfBuilder);
        SdkLogMgr.d("getWakeJsgf:" + wakeJsgf);
        return wakeJsgf;
    }

}
