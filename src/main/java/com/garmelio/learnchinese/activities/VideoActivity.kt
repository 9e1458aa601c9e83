/*
 * Plays one video whose address comes from the launching intent's "videoUrl" extra, using the GSY
 * player on the Exo2 engine, and opens it straight into window fullscreen. Pause and resume are
 * forwarded to the player, destroy releases every video held by GSYVideoManager, and the activity
 * closes itself when playback finishes.
 */
package com.garmelio.learnchinese.activities

import android.os.Bundle
import android.view.View
import com.garmelio.learnchinese.R
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import kotlinx.android.synthetic.main.activity_video.*
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

class VideoActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getToolbar().setCenterTitle("视频(Video)")
        initData()
    }

    private fun initData() {
        // A missing bundle or extra yields an empty string, which is still handed to the player.
        val videoUrl = intent.extras?.getString("videoUrl") ?: ""
        playVideo(videoUrl)
    }

    private fun playVideo(videoUrl: String) {
        // Selects the player engine globally before the player is set up and started.
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)

        vpContent.setUp(videoUrl, true, "视频")
        vpContent.titleTextView.visibility = View.GONE
        vpContent.backButton.visibility = View.GONE
        // Overrides the default fullscreen button so a tap always re-enters window fullscreen.
        vpContent.fullscreenButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vpContent.startWindowFullscreen(this@VideoActivity, false, false)
            }
        })
        vpContent.setIsTouchWiget(true)
        // Close the screen once playback has finished
        vpContent.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onAutoComplete(url: String?, vararg objects: Any?) {
                finish()
            }
        })
        vpContent.startPlayLogic()
        vpContent.startWindowFullscreen(this, false, false)
    }

    override fun getLayoutId(): Int = R.layout.activity_video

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
    }

    override fun onBackPressed() {
        // When a fullscreen window is showing, back only leaves it; a later press finishes the
        // activity.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

}
