/*
 * Finds the first 第N册 or 第N课 ordinal in a text. It tries ASCII digits first and then Chinese
 * numerals. It returns the number paired with the matched text, or -1 and an empty string when
 * neither pattern matches.
 */
package com.garmelio.learnchinese.utils

object ParseStringToNumberUtils {

    fun getChineseNumber(text: String): Pair<Int, String> {
        val digitsMatch = Constants.patternNumberCn.find(text, 0)
        val matchedText: String
        val number: Int
        if (digitsMatch != null) {
            matchedText = digitsMatch.value
            // Example: 第12课 becomes 12 through getNumberString, then toInt gives 12.
            number = getNumberString(matchedText).toInt()
        } else {
            val numeralsMatch = Constants.patternNumber2Cn.find(text, 0)
            if (numeralsMatch != null) {
                matchedText = numeralsMatch.value
                // Example: 第二十三课 becomes 二十三, which parses to 23.
                number = parseChineseToInteger(getNumberString(matchedText))
            } else {
                matchedText = ""
                number = -1
            }
        }

        return Pair(number, matchedText)
    }

    /**
     * Drops the leading 第 and the trailing 册 or 课.
     */
    private fun getNumberString(matchedText: String): String {
        return matchedText.substring(1, matchedText.lastIndex)
    }

    /**
     * Splits on the last 十 and recurses on the parts. A single numeral with no 十 maps directly,
     * and any other text maps to 0. Traces: 十 gives 10; 十五 gives 10+5=15; 二十三 gives 2*10+3=23; 三十
     * gives 3*10=30.
     */
    fun parseChineseToInteger(numeral: String): Int {
        val tenIndex = numeral.lastIndexOf("十")
        if (tenIndex == -1) {
            return when (numeral) {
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
            if (tenIndex == 0 && tenIndex == numeral.lastIndex) { //单个十
                return 10
            } else if (tenIndex == 0 && tenIndex != numeral.lastIndex) { //十几
                return 10 + parseChineseToInteger(numeral.substring(tenIndex + 1))
            } else if (tenIndex != numeral.lastIndex) { //几十几
                return parseChineseToInteger(numeral.substring(0, tenIndex)) * 10 + parseChineseToInteger(numeral.substring(tenIndex + 1))
            } else { //几十
                return parseChineseToInteger(numeral.substring(0, tenIndex)) * 10
            }
        }
    }
}
