/*
 * Shows the course's development module as a list whose items grow and widen as they near the
 * screen centre, plays a spoken introduction on the first visit, and records study progress and
 * time. initData must run before initView, because the adapter and the scroll listener read
 * resIdList and the width fields that initData sets. Clicking item 0 reports the learn record in a
 * main-thread coroutine and then opens VideoActivity with the expand's video URL. Leaving by the
 * toolbar or the back button adds the minutes elapsed since initData to the stored "expandTime"
 * total.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.adapters.DevelopmentAdapter
import com.garmelio.learnchinese.adapters.ItemClickListener
import com.garmelio.learnchinese.entities.Expand
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

class DevelopmentActivity : BaseActivity(), ItemClickListener {
    /**
     * Read from the "isCH" preference in initData; it picks the Chinese or the English
     * introduction audio.
     */
    private var isCH = true
    /**
     * Comes from "isFirstDevelopment", which onItemClick sets to false on any click, so the
     * introduction plays only until the first item click.
     */
    private var isFirst = true

    /**
     * Stays null when DataBusUtils has no course data; jumpToVideo then puts a null "videoUrl"
     * into the bundle.
     */
    private var expand: Expand? = null
    private lateinit var resIdList: IntArray

    private var mediaPlayer: MediaPlayer? = null

    private lateinit var spUtils: SPUtils
    private lateinit var openId: String
    private lateinit var superOrder: String
    private lateinit var order: String

    /**
     * Set in initData; updateExpandTime reads it, so it relies on onCreate having run.
     */
    private lateinit var startDate: Date
    private lateinit var endDate: Date

    /**
     * Widths are in pixels; on a 1080 px screen mMinWidth is 302 (302.4 truncated) and mMaxWidth
     * is 1080 - 604 = 476.
     */
    private var mScreenWidth: Int = 0
    private var mMinWidth: Int = 0
    private var mMaxWidth: Int = 0

    /**
     * Both axes are scaled between these values, from 1.2 for an off-centre item to 1.4 for a
     * centred one.
     */
    private val minScale = 1.2f
    private val maxScale = 1.4f

    /**
     * Parent of every coroutine launched from coroutineScope, so cancelling it in onDestroy
     * cancels them all.
     */
    private val dataJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbar.setCenterTitle("拓展(Development)").setNavigationOnClickListener {
            // Study time is recorded when the toolbar's navigation button or the back button is
            // used to leave.
            updateExpandTime()
            finish()
        }
        initData()
        initView()
    }

    private fun initData() {
        startDate = Date(System.currentTimeMillis())

        val courseData = DataBusUtils.getCourseData(applicationContext)
        if (courseData != null) {
            expand = courseData.expand
        }
        mScreenWidth = resources.displayMetrics.widthPixels
        mMinWidth = (mScreenWidth * 0.28f).toInt()
        mMaxWidth = mScreenWidth - mMinWidth * 2

        // Only one drawable is supplied; position 0 is the only position onItemClick acts on.
        resIdList = intArrayOf(R.drawable.bg_development_video)
        spUtils = SPUtils.getInstance(applicationContext)
        isCH = spUtils.getBoolean("isCH")
        isFirst = spUtils.getBoolean("isFirstDevelopment")

        openId = spUtils.getString("openId")
        // Both order values default to "1" and are parsed with toInt inside the try in
        // updateExpandRecordThen, so a non-numeric value is only logged and navigation still
        // happens.
        superOrder = spUtils.getString("superOrder", "1")
        order = spUtils.getString("order", "1")

        welcomeToDevelopment()
    }

    private fun welcomeToDevelopment() {
        if (isFirst) {
            // MediaPlayer.create returns null when creation fails, hence the safe call on start.
            mediaPlayer = if (isCH) {
                MediaPlayer.create(this, R.raw.introduce_development_module_cn)
            } else {
                MediaPlayer.create(this, R.raw.introduce_development_module_en)
            }
            mediaPlayer?.start()
        }
    }

    private fun initView() {
        val developmentAdapter = DevelopmentAdapter(resIdList, this)
        findViewById<RecyclerView>(R.id.rvDevelopment).apply {
            adapter = developmentAdapter
        }
        findViewById<RecyclerView>(R.id.rvDevelopment).addOnScrollListener(mOnScrollListener)
    }

    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Every currently attached child is resized on each scroll event.
            val count = recyclerView.childCount
            for (index in 0 until count) {
                val child = recyclerView.getChildAt(index)
                val lp = child.layoutParams as RecyclerView.LayoutParams
                //计算当前View距离屏幕左右两边的距离
                val leftDistance = child.left
                val rightDistance = mScreenWidth - child.right
                //取左右距离中较小值与较大值的比例，View越居中比例越接近1
                val proportion =
                    if (leftDistance >= 0 && rightDistance >= 0) {
                        abs(
                            leftDistance.coerceAtMost(rightDistance).toFloat() / leftDistance.coerceAtLeast(
                                rightDistance
                            )
                        )
                    } else {
                        0f
                    }
                //根据比例在最小缩放比minScale与最大缩放比maxScale之间取值
                val scale =
                    minScale + (maxScale - minScale) * abs(proportion)
                //根据比例在最小宽度与最大宽度之间浮动，以达到宽度渐变的效果
                lp.width = (mMinWidth + (mMaxWidth - mMinWidth) * abs(proportion)).toInt()

                // Reassigning layoutParams makes the new width take effect on the next layout.
                child.layoutParams = lp
                child.scaleY = scale
                child.scaleX = scale
            }
        }
    }

    override fun onItemClick(position: Int) {
        if (position == 0) {
            updateExpandRecordThen { jumpToVideo() }
        }
        spUtils.putBoolean("isFirstDevelopment", false)
    }

    private fun jumpToVideo() {
        val intent = Intent(this, VideoActivity::class.java)
        val bundle = Bundle()
        bundle.putString("videoUrl", expand?.videoUrl)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun getLayoutId(): Int {
        return R.layout.activtiy_development
    }

    /**
     * The introduction is released on every pause, so it does not continue after the user returns.
     */
    override fun onPause() {
        super.onPause()
        mediaPlayer?.release()
    }

    override fun onBackPressed() {
        updateExpandTime()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending record update and its follow-up navigation.
        dataJob.cancel()
    }

    private fun updateExpandTime() {
        endDate = Date(System.currentTimeMillis())
        // Whole minutes of the visit; a 1h 5m visit adds 65 to the stored "expandTime" total.
        val visitMinutes = (endDate.time - startDate.time) / 60000L
        val expandTime = visitMinutes.toInt() + spUtils.getInt("expandTime")
        spUtils.putInt("expandTime", expandTime)
    }

    private fun updateExpandRecordThen(next: () -> Unit) {
        // Runs on the main dispatcher, so the loading indicator and next are on the UI
        // thread. Cancelling dataJob in onDestroy stops a pending navigation after the activity is
        // gone.
        coroutineScope.launch {
            showLoading()
            // A failed request is only logged, like a refused one, so next still runs.
            try {
                DataBusUtils.updateLearnRecord(
                    openId,
                    superOrder = superOrder.toInt(),
                    order = order.toInt(),
                    module = "拓展"
                )
            } catch (e: Exception) {
                // Rethrowing lets cancellation from onDestroy end the coroutine instead of being
                // logged, which would let next still run.
                if (e is CancellationException) throw e
                Log.d("updateLearnRecord", "error ${e.message}")
            }
            hideLoading()
            next()
        }
    }
}
