/*
 * Shows the learner's counts of words, phrases, listening texts and dialogues for today and in
 * total, fetched from a server, then reports any newly earned score. init reads openId and
 * expandTime from shared preferences and launches one main-thread coroutine. That coroutine
 * fetches the record, fills the views, wires the buttons, resets expandTime, hides the loading
 * indicator and uploads the reward, in that order. honorRecord is set only by that fetch, so
 * initView and uploadReward must run after it. onDestroy cancels dataJob, which ends the scope's
 * coroutines.
 */
package com.garmelio.learnchinese.activities

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.HonorRequestBody
import com.garmelio.learnchinese.entities.HonorResult
import com.garmelio.learnchinese.network.NetService
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LearnRecordActivity : BaseActivity() {

    /**
     * Parent job of every coroutine in coroutineScope; cancelling it in onDestroy stops them so
     * they no longer reach views of a destroyed activity.
     */
    private val dataJob = Job()
    // A failed request hides the loading indicator and shows why.
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob + CoroutineExceptionHandler { _, e ->
        hideLoading()
        showToast("网络错误:" + e.message)
    })
    /**
     * Assigned only inside init's coroutine; reading it before the fetch completes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var honorRecord: HonorResult

    private lateinit var openId: String
    /**
     * Sent with the request and reset to 0 in preferences only after a successful fetch.
     */
    private var expandTime: Int = 0

    override fun getLayoutId() = R.layout.activity_learn_record

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        toolbar.setCenterTitle("学习成果(Learning outcomes)")
        val sp = SPUtils.getInstance(applicationContext)
        openId = sp.getString("openId")
        expandTime = sp.getInt("expandTime")
        coroutineScope.launch {
            showLoading()
            // If the request throws, the exception handler ends the coroutine here. Views stay
            // unfilled, no click listeners are set, the stored expandTime is kept for the next
            // request, and no reward is uploaded.
            honorRecord = getHonorRecord()
            initView()
            initClickListener()
            // Reset only after the fetch succeeds, so a failed request does not lose the stored
            // value.
            sp.putInt("expandTime", 0)
            hideLoading()
            // Runs after hideLoading, so the indicator is not shown while the reward is uploaded.
            uploadReward()
        }
    }

    private fun initClickListener() {
        findViewById<ImageView>(R.id.ivWordRecord).setOnClickListener {
            startActivity(Intent(this, WordPhraseRecordActivity::class.java))
        }
        findViewById<ImageView>(R.id.ivDialogueRecord).setOnClickListener {
            startActivity(Intent(this, DialogueRecordActivity::class.java))
        }
    }

    /**
     * Performs the request on Dispatchers.Default and suspends on the Deferred; the caller resumes
     * on the main dispatcher with the result.
     */
    private suspend fun getHonorRecord() = withContext(Dispatchers.Default) {
        val body = HonorRequestBody(openId, expandTime)
        NetService.retrofitServiceHuaZai.getHonorAsync(body).await()
    }

    private fun initView() {
        val honor = honorRecord.data
        // With no data, every TextView keeps its layout text.
        if (honor == null) return
        val todayWordMsg = SpannableStringBuilder()
        val totalWordMsg = SpannableStringBuilder()
        val redTodayWord = getSpannableString(honor.todayWord.toString())
        val redTodayPhrase = getSpannableString(honor.todayPhrase.toString())
        val redTotalWord = getSpannableString(honor.totalWord.toString())
        val redTotalPhrase = getSpannableString(honor.totalPhrase.toString())
        // For example, todayWord 3 and todayPhrase 2 give "学习3个字,2个词" with only 3 and 2 in red.
        todayWordMsg.append("学习").append(redTodayWord).append("个字,").append(redTodayPhrase).append("个词")
        totalWordMsg.append("学习").append(redTotalWord).append("个字,").append(redTotalPhrase).append("个词")
        findViewById<TextView>(R.id.tvWordTodayContent).text = todayWordMsg
        findViewById<TextView>(R.id.tvWordTotalContent).text = totalWordMsg

        val todayListenMsg = SpannableStringBuilder()
        val totalListenMsg = SpannableStringBuilder()
        val redTodayText = getSpannableString(honor.todayText.toString())
        val redTotalText = getSpannableString(honor.totalText.toString())
        todayListenMsg.append("听读").append(redTodayText).append("篇章,")
        totalListenMsg.append("听读").append(redTotalText).append("篇章。")
        findViewById<TextView>(R.id.tvListenTodayContent).text = todayListenMsg
        findViewById<TextView>(R.id.tvListenTotalContent).text = totalListenMsg

        val todayDialogueMsg = SpannableStringBuilder()
        val totalDialogueMsg = SpannableStringBuilder()
        val redTodayQa = getSpannableString(honor.todayQa.toString())
        val redTotalQa = getSpannableString(honor.totalQa.toString())
        todayDialogueMsg.append("练习").append(redTodayQa).append("篇对话")
        totalDialogueMsg.append("练习").append(redTotalQa).append("篇对话")
        findViewById<TextView>(R.id.tvDialogueTodayContent).text = todayDialogueMsg
        findViewById<TextView>(R.id.tvDialogueTotalContent).text = totalDialogueMsg
    }

    private suspend fun uploadReward() {
        val honor = honorRecord.data
        if (honor == null) return
        // Weighted score of today's learning activity
        val todayScore = honor.todayWord + honor.todayPhrase + honor.todaySentence * 2 +
                honor.todaySection * 2 + honor.todayText * 5 + honor.todayQa * 10 +
                honor.todayExpand
        val sp = SPUtils.getInstance(applicationContext)
        // Together with lastRewardValue, this records the total score already rewarded and the day
        // it was rewarded.
        val lastRewardTime = sp.getLong("lastRewardTime")
        val lastRewardValue = sp.getInt("lastRewardValue")
        println("今日学习成果：$todayScore")
        // Only the part not yet rewarded today is uploaded
        val newReward = if (!TimeUtils.isToday(lastRewardTime)) todayScore
        else if (todayScore > lastRewardValue) todayScore - lastRewardValue
        else 0
        if (newReward <= 0) return
        val rewarded = DataBusUtils.uploadReward(openId, newReward, "菲律宾华语", "今日学习成果")
        // State is saved only when the upload reports success, so a failed upload is retried as
        // the same difference next time.
        if (rewarded) {
            sp.putLong("lastRewardTime", System.currentTimeMillis())
            // The full total is stored, not the uploaded difference, so the next difference is
            // measured against everything already rewarded today.
            sp.putInt("lastRewardValue", todayScore)
        }
    }

    /**
     * Colours the whole text red; exclusive bounds keep text appended next to it uncoloured.
     */
    private fun getSpannableString(string: String): SpannableString {
        val span = SpannableString(string)
        val fcs = ForegroundColorSpan(Color.RED)
        span.setSpan(fcs, 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    override fun onDestroy() {
        DataBusUtils.clearWordRecord()
        DataBusUtils.clearPhraseRecord()
        DataBusUtils.clearDialogueRecord()
        // Cancelled before super.onDestroy so no coroutine resumes against the finished activity.
        dataJob.cancel()
        super.onDestroy()
    }

}
