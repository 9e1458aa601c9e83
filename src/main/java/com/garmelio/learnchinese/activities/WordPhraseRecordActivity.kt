/*
 * Shows the results of the current study session. It reads word and phrase records from
 * DataBusUtils, merges them into one list, and builds two space-separated name summaries for a
 * header. onCreate must call initData before initView, because the adapter and header read the
 * maps and builders that initData fills. Tapping a voice item in the adapter calls playVoice,
 * which reuses one MediaPlayer that onDestroy releases.
 */
package com.garmelio.learnchinese.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.adapters.VoiceClickListener
import com.garmelio.learnchinese.adapters.WordPhraseRecordDetailAdapter
import com.garmelio.learnchinese.entities.WordPhraseRecord
import com.garmelio.learnchinese.utils.DataBusUtils

import kotlinx.android.synthetic.main.activity_record_detail.*

import java.util.ArrayList
import java.util.HashMap

/**
 * 汉字和词语学习记录
 */
class WordPhraseRecordActivity : BaseActivity() {

    //查询到的词和词语
    private lateinit var wordRecordMap: HashMap<String, WordPhraseRecord>
    private lateinit var phraseRecordMap: HashMap<String, WordPhraseRecord>

    /**
     * A single player reused for every tapped item; playVoice resets it, so a new clip replaces
     * one still playing.
     */
    private var mediaPlayer = MediaPlayer()

    //所有学习过的词
    private val recordList = ArrayList<WordPhraseRecord>()

    /**
     * Example: word records named 你 and 好 give "字：你 好 ", ending with a space.
     */
    private val totalWordStringBuilder = StringBuilder()
    private val totalPhraseStringBuilder = StringBuilder()

    override fun getLayoutId() = R.layout.activity_record_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar.setCenterTitle("本次学习成果")
        // initData must run first, since initView reads wordRecordMap.size and a lateinit map read
        // before it is set throws.
        initData()
        initView()
    }

    private fun initView() {
        val adapter = WordPhraseRecordDetailAdapter(recordList, wordRecordMap.size, object : VoiceClickListener {
            override fun onVoiceItemClick(url: String) {
                playVoice(url)
            }
        })
        rvDetail.adapter = adapter
        val headerView = LayoutInflater.from(this).inflate(R.layout.word_phrase_header, rvDetail, false)
        headerView.findViewById<TextView>(R.id.tvTotalWord).text = totalWordStringBuilder
        headerView.findViewById<TextView>(R.id.tvTotalPhrase).text = totalPhraseStringBuilder
        adapter.addHeader(headerView)
    }

    private fun playVoice(url: String) {
        // reset puts the player back in the idle state, which setDataSource needs after an earlier
        // clip.
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(url)
            // Preparation runs in the background, and playback starts only in the prepared
            // callback, so loading the URL does not block the UI thread.
            mediaPlayer.prepareAsync()
            mediaPlayer.setOnPreparedListener {
                mediaPlayer.start()
            }
        } catch (e: Exception) {
            // On failure the error is logged and no sound plays.
            e.printStackTrace()
        }
    }

    private fun initData() {

        wordRecordMap = DataBusUtils.getWordRecordMap()
        phraseRecordMap = DataBusUtils.getPhraseRecordMap()

        totalWordStringBuilder.append("字：")
        totalPhraseStringBuilder.append("词：")

        // Words are added to recordList before phrases, so indices below wordRecordMap.size are
        // words.
        wordRecordMap.values.forEach { record ->
            totalWordStringBuilder.append(record.name).append(" ")
            recordList.add(record)
        }

        phraseRecordMap.values.forEach { record ->
            totalPhraseStringBuilder.append(record.name).append(" ")
            recordList.add(record)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player's native resources once the screen is gone.
        mediaPlayer.release()
    }

}
