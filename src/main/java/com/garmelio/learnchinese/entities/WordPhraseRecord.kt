/*
 * Pairs a word or phrase name with demo and user voice URLs.
 */
package com.garmelio.learnchinese.entities

data class WordPhraseRecord (
    val name: String,
    val demoVoiceUrl: String,
    val userVoiceUrl: String
)
