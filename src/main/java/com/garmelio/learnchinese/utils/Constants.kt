/*
 * Holds shared string keys and the regular expressions used to read spoken or typed commands. The
 * key constants are plain text values with no logic. The patterns pick out book or lesson
 * ordinals, back commands and study-module names. ParseStringToNumberUtils relies on the two
 * ordinal patterns.
 */
package com.garmelio.learnchinese.utils

import kotlin.text.Regex

object Constants {
    const val LANGUAGE_KEY = "isCH"

    const val EVAL_TEXT = "evalText"

    const val EVAL_RESULT = "result"

    const val EVAL_URL = "evalUrl"

    const val FIRST_KEY = "isFirst"

    const val FIRST_BOOK_KEY = "isFirstBook"

    const val FIRST_COURSE_KEY = "isFirstCourse"

    const val FIRST_LESSON_KEY = "isFirstLesson"

    const val FIRST_WORD = "isFirstWord"

    const val FIRST_LISTEN = "isFirstListen"

    const val FIRST_DIALOGUE = "isFirstDialogue"

    const val FIRST_DEVELOPMENT = "isFirstDevelopment"

    const val LAST_REWARD_TIME = "lastRewardTime"

    const val LAST_REWARD_VALUE = "lastRewardValue"

    const val LAST_TIME = "lastTime"

    const val EXPAND_TIME = "expandTime"

    const val course_id = "course_id"

    const val BOOK_NAME = "bookName"

    const val SIMPLE_COURSE = "simpleCourse"

    const val OPEN_ID = "openId"

    const val NAME_KEY = "name"

    const val GIF_URL = "gifUrl"

    const val VIDEO = "videoUrl"

    const val CONTENT = "content"

    const val ORDER = "order"

    const val SUPER_ORDER = "superOrder"

    const val PHONETIC = "phonetic"

    const val WORD = "word"

    const val PHRASE = "phrase"

    /**
     * Matches 第, one or more ASCII digits and one closing character such as 册 or 课, e.g. 第3课. The
     * parser later strips the first and last characters of the match.
     */
    val patternNumberCn = Regex("第[\\d]+[册|课]")

    /**
     * Same shape with Chinese numerals 一 to 十, e.g. 第十二课 gives 十二 after stripping. 零 is not in the
     * class, so it never matches here.
     */
    val patternNumber2Cn = Regex("第[一二三四五六七八九十]+[册|课]")

    /**
     * Used with find-style matching, so the word can appear anywhere in the text. Only the first
     * letter of the English words is case-insensitive.
     */
    val patternBack = Regex("退出|返回|上一个|[bB]ack|[Rr]eturn")

    val patternCharacterWord = Regex("[字|词]+|[Cc]haracter|[Ww]ord")

    val patternListenRead = Regex("[听|读]+|[Ll]isten|[Rr]ead")

    val patternDialogue = Regex("对话|[Dd]ialogue")

    val patternDevelopment = Regex("拓展|[Dd]evelopment")

}
