/*
 * Starts one of four study activities with an explicit intent from the given context. No extras
 * are passed. No new-task flag is set, so the context is expected to be an Activity.
 */
package com.garmelio.learnchinese.utils

import android.content.Context
import android.content.Intent

import com.garmelio.learnchinese.activities.CharacterAndWordActivity
import com.garmelio.learnchinese.activities.DevelopmentActivity
import com.garmelio.learnchinese.activities.DialogueActivity
import com.garmelio.learnchinese.activities.ListenAndReadActivity

object JumpToStudyModulesUtils {

    fun jumpToCharacterAndWord(context: Context) {
        context.startActivity(Intent(context, CharacterAndWordActivity::class.java))
    }

    fun jumpToDevelopment(context: Context) {
        context.startActivity(Intent(context, DevelopmentActivity::class.java))
    }

    fun jumpToDialogue(context: Context) {
        context.startActivity(Intent(context, DialogueActivity::class.java))
    }

    fun jumpToListenAndRead(context: Context) {
        context.startActivity(Intent(context, ListenAndReadActivity::class.java))
    }
}
