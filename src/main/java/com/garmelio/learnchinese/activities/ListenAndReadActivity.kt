/*
 * Hub screen for the listen-and-read module: on creation it reads saved settings, plays a spoken
 * intro on the first visit, and links three images to the content, sentence and paragraph screens.
 * Each time the screen resumes, a coroutine on the main thread fetches the learning record for the
 * saved openId and course position. It then shows the content progress as "done/target". Any click
 * on the screen also stores that the first visit is over. onDestroy releases the player and
 * cancels the job that owns every fetch.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils

import kotlinx.android.synthetic.main.activity_listen_read.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.min

class ListenAndReadActivity : BaseActivity(), View.OnClickListener {

    companion object {
        const val TAG = "ListenAndReadActivity"
    }

    /**
     * Chooses the Chinese or the English intro clip.
     */
    private var isCH = true
    /**
     * Read once on creation; because onClick stores false, the intro plays on each visit until the
     * user taps something.
     */
    private var isFirst = true
    private lateinit var spUtils: SPUtils
    private lateinit var openId: String
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Parent of every coroutine launched from coroutineScope, so cancelling it in onDestroy stops
     * a fetch that is still running before it writes to the views.
     */
    private val dataJob: CompletableJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)
    /**
     * Kept as strings and converted with toInt only when fetching; a stored non-numeric value
     * makes that fetch throw NumberFormatException.
     */
    private lateinit var superOrder: String
    private lateinit var order: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar.setCenterTitle("听读(Listen&Read)")
        initData()
        initView()
    }


    private fun initData() {
        spUtils = SPUtils.getInstance(applicationContext)
        isCH = spUtils.getBoolean("isCH")
        isFirst = spUtils.getBoolean("isFirstListen")
        openId = spUtils.getString("openId")

        superOrder = spUtils.getString("superOrder", "1")
        order = spUtils.getString("order", "1")

        welcomeToListenAndRead()
    }


    private fun welcomeToListenAndRead() {
        if (isFirst) {
            // MediaPlayer.create returns null when the clip cannot be prepared, hence the nullable
            // field and the safe call that follows.
            mediaPlayer = if (isCH) {
                MediaPlayer.create(this, R.raw.introduce_listen_module_cn)
            } else {
                MediaPlayer.create(this, R.raw.introduce_listen_module_en)
            }
            mediaPlayer?.start()

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        dataJob.cancel()
    }

    private fun initView() {
        ivContent.setOnClickListener(this)
        ivSentence.setOnClickListener(this)
        ivParagraph.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the counter is fetched again after the user returns from a
        // child screen.
        updateRecordInfo()
    }

    private fun updateRecordInfo() {
        coroutineScope.launch {
            showLoading()

            val learnRecord =
                DataBusUtils.getLearnRecordFromNet(openId, superOrder.toInt(), order.toInt())
            val evalStandardCounter = DataBusUtils.listenTarget
            // Used unchanged when no record comes back, e.g. "0/5" for a target of 5.
            var contentCounter = "0/$evalStandardCounter"
            if (learnRecord != null) {
                // Capped at the target: 7 speeches against a target of 5 shows "5/5".
                contentCounter =
                    "${min(learnRecord.mainText.speechCount, evalStandardCounter)}/$evalStandardCounter"
                println("contentCounter:" + contentCounter)
            }

            this@ListenAndReadActivity.tvContentCounter.text = contentCounter

            println("contentCounter:" + contentCounter)
            println("tvContentCounter.text:" + tvContentCounter.text)

            hideLoading()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.garmelio.mlearnchinese.R.id.ivContent -> jumpToContent()
            com.garmelio.mlearnchinese.R.id.ivSentence -> jumpToSentenceEval()
            com.garmelio.mlearnchinese.R.id.ivParagraph -> jumpToParagraphEval()
            else -> {
            }
        }
        // Runs for any click, including ids that match none of the branches.
        spUtils.putBoolean("isFirstListen", false)
    }

    private fun jumpToContent() {
        val intent = Intent(this, ContentEvalActivity::class.java)
        startActivity(intent)
    }

    private fun jumpToParagraphEval() {
        val intent = Intent(this, SectionActivity::class.java)
        startActivity(intent)
    }

    private fun jumpToSentenceEval() {
        val intent = Intent(this, SentenceActivity::class.java)
        startActivity(intent)
    }

    override fun getLayoutId(): Int = R.layout.activity_listen_read

}
