package com.garmelio.learnchinese.entities

/**
 * One sentence of a lesson; base holds its characters with pinyin and its English.
 */
data class OneSentence(val base: PhraseBase)
