/*
 * Plays the current course's video full screen and, when it ends, either records the text module
 * as finished or moves on to sentence evaluation. initData pulls the video URL from DataBusUtils,
 * and playVideo sets up the GSY player on the Exo2 backend, starts it and enters fullscreen. The
 * completion callback branches on whether the course has sections. Pause and resume are forwarded
 * to the player. The coroutine scope is bound to dataJob, which onDestroy cancels after releasing
 * all videos.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import kotlinx.android.synthetic.main.activity_video.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

class ContentVideoActivity : BaseActivity() {
    private val dataJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)
    override fun getLayoutId(): Int = R.layout.activity_video

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
        initView()
    }

    private fun initView() {
        toolbar.setCenterTitle("课文视听(TextAudioVisual)")
    }

    /**
     * 初始化视频
     */
    private fun initData() {
        // With no course data or no videoUrl nothing is played, and the screen shows only the
        // toolbar title.
        DataBusUtils.getCourseData(applicationContext)?.videoUrl?.also {
            playVideo(it)
        }
    }

    private fun playVideo(videoUrl: String) {
        // The play manager is chosen before setUp so that this player is built on the Exo2
        // backend.
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
        vpContent.setUp(videoUrl, true, "视频")
        vpContent.titleTextView.visibility = View.GONE
        vpContent.backButton.visibility = View.GONE

        vpContent.fullscreenButton.setOnClickListener {
            vpContent.startWindowFullscreen(this, false, false)
        }
        vpContent.setIsTouchWiget(true)
        vpContent.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onAutoComplete(url: String?, vararg objects: Any?) {
                // Leaves fullscreen first, whether the screen then finishes or opens the
                // evaluation screen.
                if (vpContent.isIfCurrentIsFullscreen) {
                    GSYVideoManager.backFromWindowFull(this@ContentVideoActivity)
                }
                DataBusUtils.getCourseData(applicationContext)?.also {
                    if (it.sections.isNullOrEmpty()){//没有句子
                        updateListenAndReadRecord()
                        showToast("完成课文学习")
                    }else{//有句子
                      // module and itemIndex are set in DataBusUtils before ContentEvalActivity
                      // starts, and itemIndex 0 points at the first sentence.
                      DataBusUtils.module = "课文"
                      DataBusUtils.itemIndex = 0
                        startActivity(Intent(this@ContentVideoActivity,ContentEvalActivity::class.java))
                    }
                    return
                }
                // Reached only when course data is null at completion.
                throw NullPointerException()
            }
        })
        vpContent.startPlayLogic()
        vpContent.startWindowFullscreen(this, false, false)
    }

    /**
     * 更新听力练习和阅读记录
     */
    private fun updateListenAndReadRecord() {
        coroutineScope.launch {
            showLoading()
            val spUtils = SPUtils.getInstance(applicationContext)
            val openId = spUtils.getString("openId")
            // Missing keys default to "1", which gives 1. A stored value must parse as an integer,
            // or toInt throws inside the coroutine.
            val superOrder = spUtils.getString("superOrder","1").toInt()
            val order = spUtils.getString("order","1").toInt()
            DataBusUtils.updateLearnRecord(openId, superOrder = superOrder, order = order, module = "课文")
            hideLoading()
            // The screen closes only after the record update returns, so the loading indicator
            // covers the whole update.
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        vpContent.onVideoPause()
    }

    override fun onResume() {
        super.onResume()
        vpContent.onVideoResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
        // Cancelling dataJob also cancels an updateListenAndReadRecord coroutine that is still
        // running, so it never reaches finish.
        dataJob.cancel()
    }

    override fun onBackPressed() {
        // A back press while in fullscreen only exits fullscreen. When the player is not in
        // fullscreen, the press closes the activity.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }
}
