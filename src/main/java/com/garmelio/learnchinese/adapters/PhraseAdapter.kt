/*
 * Builds tag views for a FlowLayout, one per OnePhrase, each showing up to four words as phonetic
 * and name text together with a progress counter. getView inflates item_phrase, fills its four
 * word slots through showPhraseWord and sets the counter from getCounter, which looks up the
 * phrase's learning record in phraseRecordsMap. The phrase at selectedItemPosition is drawn in
 * yellow and the others in white. updateLearnRecord replaces the map and calls notifyDataChanged,
 * so the views are built again with the new counts.
 */
package com.garmelio.learnchinese.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.OnePhrase
import com.garmelio.learnchinese.entities.PhraseRecord
import com.garmelio.learnchinese.utils.DataBusUtils
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import java.util.HashMap

import kotlin.math.min

class PhraseAdapter(phrasesData: List<OnePhrase>) :
    TagAdapter<OnePhrase>(phrasesData) {

    /**
     * Only getView reads this, so a new value shows once the views are built again.
     */
    var selectedItemPosition = 0

    /**
     * Keyed by the phrase's word names joined with no separator, as getCounter builds the key. It
     * starts empty, so every counter reads 0 until updateLearnRecord is called.
     */
    private var phraseRecordsMap: Map<String, PhraseRecord> = HashMap()

    fun updateLearnRecord(newPhraseRecordsMap: Map<String, PhraseRecord>) {
        phraseRecordsMap = newPhraseRecordsMap
        notifyDataChanged()
    }

    override fun getView(parent: FlowLayout, position: Int, phrase: OnePhrase): View {
        val tagView = LayoutInflater.from(parent.context).inflate(R.layout.item_phrase, parent, false)

        val wordLayout1 = tagView.findViewById<ConstraintLayout>(R.id.layout_phrase_word1)
        val wordLayout2 = tagView.findViewById<ConstraintLayout>(R.id.layout_phrase_word2)
        val wordLayout3 = tagView.findViewById<ConstraintLayout>(R.id.layout_phrase_word3)
        val wordLayout4 = tagView.findViewById<ConstraintLayout>(R.id.layout_phrase_word4)

        val tvCounter = tagView.findViewById<TextView>(com.garmelio.mlearnchinese.R.id.tvCounter)

        val isSelected = position == selectedItemPosition

        showPhraseWord(wordLayout1, phrase, 0, isSelected)
        showPhraseWord(wordLayout2, phrase, 1, isSelected)
        showPhraseWord(wordLayout3, phrase, 2, isSelected)
        showPhraseWord(wordLayout4, phrase, 3, isSelected)

        tvCounter.text = getCounter(phrase)

        return tagView
    }

    private fun getCounter(phrase: OnePhrase): String {
        val nameBuffer = StringBuffer()
        // A phrase with no base or no words yields an empty key.
        phrase.base?.words?.forEach { word ->
            nameBuffer.append(word.name)
        }

        val targetCount = DataBusUtils.wordTarget

        val phraseRecord = phraseRecordsMap[nameBuffer.toString()]
        val finishedCount = phraseRecord?.let {
            // Caps progress at the target: with wordTarget 5 and hearCount 8 the counter shows
            // 5/5, and a phrase with no record shows 0/5.
            min(it.hearCount, targetCount)
        } ?: 0

        return "$finishedCount/$targetCount"
    }

    private fun showPhraseWord(
        wordLayout: ConstraintLayout,
        phrase: OnePhrase,
        wordIndex: Int,
        isSelected: Boolean
    ) {
        val phraseWordsSize = phrase.base?.words?.size ?: 0
        // Slots at or past the word count are hidden, so a two-word phrase shows slots 0 and 1 and
        // hides 2 and 3; words past the fourth have no slot.
        if (phraseWordsSize <= wordIndex) {
            wordLayout.visibility = View.GONE
            return
        }

        wordLayout.visibility = View.VISIBLE

        val tvPinyin = wordLayout.findViewById<TextView>(com.garmelio.mlearnchinese.R.id.tvPinYin)
        val tvChinese = wordLayout.findViewById<TextView>(com.garmelio.mlearnchinese.R.id.tvChinese)
        val word = phrase.base?.words?.get(wordIndex)
        tvPinyin.text = word?.phonetic
        tvChinese.text = word?.name

        if (isSelected) {
            tvPinyin.setTextColor(Color.YELLOW)
            tvChinese.setTextColor(Color.YELLOW)
        } else {
            tvPinyin.setTextColor(Color.WHITE)
            tvChinese.setTextColor(Color.WHITE)
        }

    }
}
