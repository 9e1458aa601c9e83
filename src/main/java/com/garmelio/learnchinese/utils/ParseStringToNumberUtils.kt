package com.garmelio.learnchinese.utils

object ParseStringToNumberUtils {

    /**
     * Returns (number, matched text), e.g. "第3课" gives (3, "第3课"), "第十二册" gives (12, "第十二册"); no
     * match gives (-1, "").
     */
    fun getChineseNumber(str: String): Pair<Int, String> {
        val patternNumberCn = Constants.patternNumberCn
        val findNumberCn = patternNumberCn.find(str, 0)
        val predictNumberStr: String
        val predictNumber: Int
        if (findNumberCn != null) {
            predictNumberStr = findNumberCn.value
            // Digits are guaranteed by the pattern, but a very long digit run overflows Int and
            // toInt throws.
            predictNumber = getNumberString(predictNumberStr).toInt()
        } else {
            val patternNumber2Cn = Constants.patternNumber2Cn
            val findNumber2Cn = patternNumber2Cn.find(str, 0)
            if (findNumber2Cn != null) {
                predictNumberStr = findNumber2Cn.value
                val numberString = getNumberString(predictNumberStr)
                predictNumber = parseChineseToInteger(numberString)
            } else {
                predictNumberStr = ""
                predictNumber = -1
            }
        }

        return Pair(predictNumber, predictNumberStr)
    }

    private fun getNumberString(predictNumberStr: String): String {
        // Removes the leading 第 and the trailing 册/课, e.g. "第二十课" becomes "二十".
        return predictNumberStr.substring(1, predictNumberStr.lastIndex)
    }

    /**
     * Handles values up to 99; unknown single characters count as 0. Examples: "十五" is 15, "三十" is
     * 30, "二十七" is 27.
     */
    fun parseChineseToInteger(str: String): Int {
        // Using the last 十 means a string like "十十" splits at the second one and recurses on the
        // prefix.
        val tenIndex = str.lastIndexOf("十")
        if (tenIndex == -1) {
            return when (str) {
                "零" -> 0
                "一" -> 1
                "二" -> 2
                "三" -> 3
                "四" -> 4
                "五" -> 5
                "六" -> 6
                "七" -> 7
                "八" -> 8
                "九" -> 9
                else -> 0
            }
        } else {
            if (tenIndex == 0 && tenIndex == str.lastIndex) { //单个十
                return 10
            } else if (tenIndex == 0 && tenIndex != str.lastIndex) { //十几
                return 10 + parseChineseToInteger(str.substring(tenIndex + 1))
            } else if (tenIndex != str.lastIndex) { //几十几
                return parseChineseToInteger(str.substring(0, tenIndex)) * 10 + parseChineseToInteger(str.substring(tenIndex + 1))
            } else { //几十
                return parseChineseToInteger(str.substring(0, tenIndex)) * 10
            }
        }
    }
}
