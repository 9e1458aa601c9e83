/*
 * Holds the parsed reply of the online wake-up check: a return code and a nested result with
 * score, wake-up word and a wake-up flag. JsonTool fills it through these getters and setters by
 * field name.
 */
package com.altemex.sdk.asr.offline;

import java.io.Serializable;

public class OnlineCheckResult implements Serializable {

    /**
     * Null when the reply has no "ret" object, so callers must check it before reading the nested
     * fields.
     */
    private RetBean ret;
    /**
     * Kept as a String, so a numeric code in the JSON is read as text.
     */
    private String returnCode;

    public RetBean getRet() {
        return ret;
    }

    public void setRet(RetBean ret) {
        this.ret = ret;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public static class RetBean {

        /**
         * The score is also a String here, while the request sends it as a double.
         */
        private String score;
        private String wakeUpWord;
        private boolean wakeUp;

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public String getWakeUpWord() {
            return wakeUpWord;
        }

        public void setWakeUpWord(String wakeUpWord) {
            this.wakeUpWord = wakeUpWord;
        }

        public boolean isWakeUp() {
            return wakeUp;
        }

        public void setWakeUp(boolean wakeUp) {
            this.wakeUp = wakeUp;
        }
    }
}
