/*
 * Decides whether a recognised reply means yes, using a negation regex that outranks an
 * affirmation regex.
 */
package com.garmelio.learnchinese.altemex

/**
 * 识别结果判断
 */
object AsrResultUtils {

    private val patternNo = Regex("不是|不对|不要|不好|没有|[Nn]o\\b|[Nn]ope|[Ww]rong")

    private val patternYes = Regex("是|对|嗯|好|可以|没错|[Yy]es|[Yy]eah|[Rr]ight|[Oo][Kk]")

    /**
     * 肯定回答返回true，否定或其他回答返回false
     */
    @JvmStatic
    fun isYes(text: String): Boolean {
        // "不是" contains "是" yet gives false.
        return !patternNo.containsMatchIn(text) && patternYes.containsMatchIn(text)
    }
}
