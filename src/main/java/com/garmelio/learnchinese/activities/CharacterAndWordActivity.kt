/*
 * Hosts two tabs, WordFragment and PhraseFragment, in a FragmentTabHost that a radio group
 * switches between, and may play a spoken introduction on entry. initData reads the language and
 * first-visit flags from SPUtils before initView builds the tabs, so the audio starts as the
 * screen opens. The player is kept in a field so that onDestroy can release it.
 */
package com.garmelio.learnchinese.activities

import android.media.MediaPlayer
import android.os.Bundle
import androidx.fragment.app.FragmentTabHost
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.fragments.PhraseFragment
import com.garmelio.learnchinese.fragments.WordFragment
import com.garmelio.learnchinese.utils.SPUtils
import kotlinx.android.synthetic.main.activtiy_charcater_and_word.*

class CharacterAndWordActivity : BaseActivity() {
    companion object {
        const val TAG = "CharacterAndWord"
    }

    // Stays null unless the intro clip was created, so the release in onDestroy does nothing in
    // that case.
    private var mediaPlayer: MediaPlayer? = null

    override fun getLayoutId(): Int = R.layout.activtiy_charcater_and_word

    private val fragments = arrayOf(
        WordFragment(), PhraseFragment()
    )
    private var isCH = true
    private var isFirst = true
    private lateinit var spUtils:SPUtils
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar.setCenterTitle("字词(Character&Word)")
        initData()
        initView()
    }

    private fun initData() {
        spUtils=SPUtils.getInstance(applicationContext)
        isCH=spUtils.getBoolean("isCH")
        isFirst=spUtils.getBoolean("isFirstWord")
        welcomeToCharacterAndWord()
    }

    private fun welcomeToCharacterAndWord() {
        // The clip plays only when the stored isFirstWord flag is true, and isCH picks the Chinese
        // clip, otherwise the English one.
        if (isFirst){
            mediaPlayer= if (isCH){
                MediaPlayer.create(this,R.raw.introduce_word_module_cn)
            }else {
                MediaPlayer.create(this,R.raw.introduce_word_module_en)
            }
            mediaPlayer?.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    private fun initView() {
        tabHost.setup(applicationContext, supportFragmentManager, R.id.flContainer)
        // Each tab's tag and indicator is its array index as a string, so fragments[0] becomes tab
        // "0" and fragments[1] tab "1".
        fragments.forEachIndexed { index, fragment ->
            tabHost.newTabSpec("$index").setIndicator("$index").also {
                tabHost.addTab(it, fragment::class.java, null)
            }
        }
        tabHost.currentTab = 0
        // rbCharacter maps to tab 0 (WordFragment) and rbWord to tab 1 (PhraseFragment), and any
        // other id falls back to tab 0.
        rgTab.setOnCheckedChangeListener { _, checkedId ->
            tabHost.currentTab = when (checkedId) {
                R.id.rbCharacter -> 0
                R.id.rbWord -> 1
                else -> 0
            }
        }
    }
}
