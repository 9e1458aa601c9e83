/*
 * Shows the result of a speaking evaluation passed in through the launching intent. It colours the
 * scored words of the evaluated text, lights one to five stars from the overall score, replays the
 * recording and submits homework. When the screen opens it launches a learning-record update for
 * the current lesson. The submit handler fetches user info and task data on Dispatchers.Default,
 * then commits homework. All coroutines run under dataJob, which onDestroy cancels after releasing
 * the media player. The lesson position comes from the SPUtils keys "superOrder" and "order", and
 * each defaults to "1".
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.widget.ImageView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.EvalResult
import com.garmelio.learnchinese.entities.TaskRequestBody
import com.garmelio.learnchinese.entities.TaskResult
import com.garmelio.learnchinese.entities.UserInfoRequestBody
import com.garmelio.learnchinese.entities.UserInfoResult
import com.garmelio.learnchinese.network.NetService
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils

import kotlinx.android.synthetic.main.activity_eval_detail.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EvalDetailActivity : BaseActivity() {

    // 得分词语高亮
    var  evalResult: EvalResult? = null
    private var evalText: String? = null
    /**
     * Parent of every coroutine launched from coroutineScope, so cancelling it in onDestroy stops
     * pending work for this screen.
     */
    private val dataJob = Job()
    val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)
    /**
     * One player is reused for every replay: it is reset before each new source and released in
     * onDestroy.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    lateinit var userInfo: UserInfoResult
    lateinit var spUtils: SPUtils
    /**
     * Star view ids in display order; lightStars lights them from index 0 upward.
     */
    private val starIds = intArrayOf(
            R.id.ivStar1,
            R.id.ivStar2,
            R.id.ivStar3,
            R.id.ivStar4,
            R.id.ivStar5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        toolbar.setCenterTitle("口语评测(Speaking Evaluation)")
        // The launched coroutine fetches its own SPUtils instance, so it does not depend on
        // spUtils, which is assigned on the next line.
        updateListenAndReadRecord()
        spUtils = SPUtils.getInstance(applicationContext)
        // 添加下滑功能
        tvEvalResult.movementMethod = ScrollingMovementMethod.getInstance()

        val bundle = intent.extras
        // Highlighting and stars below run only when the "result" extra is present.
        evalResult = bundle?.getParcelable("result")
        evalText = bundle?.getString("evalText", "")
        // A missing "evalUrl" becomes an empty string and is passed as-is to playVoice and
        // commitHomework.
        val evalUrl = bundle?.getString("evalUrl") ?: ""
        // 如果有 EvalResult, 就解析结果 返回
        evalResult?.let {
            tvEvalResult.text = parsingResult()
            // intent 时也将 星星点亮
            lightStars(it.score)
        }

        // 重新播放录音
        ivRecordReplay.setOnClickListener {
            playVoice(evalUrl)
        }
        // 返回听读页面
        ivReturnListenRead.setOnClickListener {
            startActivity(Intent(this, ListenAndReadActivity::class.java))
        }
        // The click lambda captures this counter, so it keeps counting across taps for the life of
        // this activity instance.
        var submitCount = 0
        // Every tap submits again; submitCount only changes which toast is shown.
        ivSubmitHomework.setOnClickListener {
            submitCount++
            coroutineScope.launch {
                if(submitCount ==1) {
                    showToast("提交成功")
                }else{
                    showToast("已经提交成功咯")
                }
                val openId = spUtils.getString("openId")
                userInfo  = getUserInfo()
                val account = userInfo.account
                val nickName = userInfo.nickName
                val evalText = bundle?.getString("evalText", "")
                val score = evalResult?.score
                val superOrder = spUtils.getString("superOrder", "1")
                val order = spUtils.getString("order","1")
                val superOrderInt = superOrder.toInt()
                val orderInt = order.toInt()
                getTasksInfo(superOrder,order)
                // The course data is loaded here before getCourseData reads it on the next line.
                DataBusUtils.getCoursesDataFromNet(superOrder, order)
                val courseData = DataBusUtils.getCourseData(superOrder, order)
                val courseTitle = "第${courseData?.superOrder}册 第${courseData?.order}课 ${courseData?.localeTitle}"

                // Homework is committed only when evalText and a score exist, so a screen opened
                // without an EvalResult never submits.
                if (evalText != null && score != null) {
                    // The level is the star count as text. For example, a score of 85.0 gives "4"
                    // and 85.
                    DataBusUtils.commitHomework(superOrderInt, orderInt, openId, account, nickName, courseTitle, evalText, levelOf(score).toString(), score.toInt(), evalUrl)
                }
            }

        }

    }
    /**
     * Suspends the caller until the user-info response arrives, so userInfo is set before account
     * and nickName are read.
     */
    suspend fun getUserInfo() : UserInfoResult = withContext(Dispatchers.Default){
        val openId = spUtils.getString("openId")
        val requestBody = UserInfoRequestBody(openId)
        NetService.getRetrofitServiceHuaZai().getUserInfoAsync(requestBody).await()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_eval_detail
    }

    suspend fun getTasksInfo(superOrder: String , order: String) : TaskResult = withContext(Dispatchers.Default){
        val openId = spUtils.getString("openId")
        Log.d(TAG,"OpenId:"+ openId + " superOrder:" + superOrder + " order:"  + order)
        // TaskRequestBody takes order before superOrder.
        val taskRequest = TaskRequestBody(openId,order,superOrder)
        val taskService = NetService.getRetrofitServiceHuaZai()
        return@withContext taskService.getTaskAsync(taskRequest).await()
    }
    private fun playVoice(voiceUrl: String){
        // Reset returns the player to the idle state, so a new data source can be set after an
        // earlier playback.
        mediaPlayer.reset()
        try{
            mediaPlayer.setDataSource(voiceUrl)
            // Returns at once; playback starts only when the prepared listener fires.
            mediaPlayer.prepareAsync()
            mediaPlayer.setOnPreparedListener {
                mediaPlayer.start()
            }
        }catch(e: Exception){
            e.printStackTrace()
        }

    }
    // 口语评测后（听说读练 更新 课文
    private fun updateListenAndReadRecord() {
        coroutineScope.launch {
            // The loading indicator spans the updateLearnRecord call.
            showLoading()
            SPUtils.getInstance(applicationContext).run {
                val openId = this.getString("openId")
                val superOrder = this.getString("superOrder","1").toInt()
                val order = this.getString("order","1").toInt()
                DataBusUtils.updateLearnRecord(openId, superOrder = superOrder, order = order, module = "课文", itemId = 0)
            }
            hideLoading()
        }
    }

    private fun lightStars(score: Double) {
        // For example, 95 gives 5 stars, 75 gives 3 and 59.9 gives 1, so at least one star is
        // always lit.
        val  stars = if(score >= 90){
            5
        }else if(score >= 80){
            4
        }else if(score >= 70){
            3
        }else if (score >= 60){
            2
        }else {
            1
        }
        // Only the first `stars` views are changed; the rest keep the image set in the layout.
        for (i in 0 until 5) {
            if(i < stars){
                val ivStar = findViewById<ImageView>(starIds[i])
                ivStar.setImageResource(R.drawable.stars)
            }
        }
    }

    private fun parsingResult(): SpannableString {
        val spannableString = SpannableString(evalText)

        // Running offset into evalText. Only type-2 words advance it, so the spans assume the text
        // is those words joined in order. For example, type-2 words "你" and "好" get spans [0,1)
        // and [1,2).
        var end = 0
        evalResult?.let { model ->
            for (line in model.lines) {
                for (word in line.words) {
                    if (word.type == 2) {
                        val start = end
                        end += word.text.length
                        val colorId = getColorByScore(word.score)
                        spannableString.setSpan(ForegroundColorSpan(getColor(colorId)), start, end,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
        return spannableString
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released here and is not usable after this point.
        mediaPlayer.release()
        dataJob.cancel()
    }


    /**
     * Uses the same thresholds as lightStars. The result is sent with the homework as its level.
     */
    fun levelOf(score: Double):Int {
        val  stars = if(score >= 90){
            5
        }else if(score >= 80){
            4
        }else if(score >= 70){
            3
        }else if (score >= 60){
            2
        }else {
            1
        }
        return stars
    }

    /**
     * Returns a colour resource id that parsingResult resolves with getColor. For example, a word
     * score of 8.5 gives orange and 5 gives black.
     */
    private fun getColorByScore(score: Double) = when {
        score >= 9 -> android.R.color.holo_green_light
        score >= 8 -> android.R.color.holo_orange_light
        score >= 6 -> android.R.color.holo_red_light
        else -> android.R.color.black
    }

    companion object {
        private const val TAG = "EvalDetailActivity"
    }


}
