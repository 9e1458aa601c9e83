/*
 * Runs the learning-task screen for one lesson, identified by a volume number (superOrder) and a
 * lesson number (order), both kept as strings in SPUtils so the position survives restarts.
 * onResume reads that position and calls refreshInfo, which on a main-thread coroutine loads user
 * info, task progress and course data from NetService and fills the views, with clicks disabled
 * meanwhile. The previous and next buttons step the position across volume boundaries, save it and
 * refresh again. A clock-in dialog opens on the first refresh when the screen is created on a new
 * calendar day, and again whenever the avatar is tapped. All coroutines share dataJob, which
 * onDestroy cancels, and one exception handler.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.adapters.SignDateAdapter
import com.garmelio.learnchinese.entities.ClockInResult
import com.garmelio.learnchinese.entities.ClockInRequestBody
import com.garmelio.learnchinese.entities.Course
import com.garmelio.learnchinese.entities.TaskRequestBody
import com.garmelio.learnchinese.entities.TaskResult
import com.garmelio.learnchinese.entities.UserInfoRequestBody
import com.garmelio.learnchinese.entities.UserInfoResult
import com.garmelio.learnchinese.entities.UserLoginRequestBody
import com.garmelio.learnchinese.network.NetService
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.JumpToStudyModulesUtils
import com.garmelio.learnchinese.utils.SPUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_task.*
import kotlinx.android.synthetic.main.dialog_clock_in.view.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskActivity : BaseActivity(), View.OnClickListener {
    companion object {
        const val TAG = "TaskActivity"
    }
    private lateinit var spUtils: SPUtils
    private lateinit var openId: String
    private lateinit var superOrder: String
    private lateinit var order: String
    /**
     * Highest volume number, kept as a string so nextCourse can match it against superOrder in a
     * when; init replaces the default with the size of DataBusUtils' book list, so 12 books give
     * "12".
     */
    private var maxSuperOrder = "12"
    /**
     * Filled by refreshInfo from DataBusUtils and read with safe calls when the lesson title is
     * built.
     */
    private var courseData: Course? = null
    /**
     * Parent of every coroutine launched here, so cancelling it in onDestroy stops requests still
     * in flight.
     */
    private val dataJob = Job()
    // A failed request is handled like a refused one: the message is shown and the screen closes.
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob + CoroutineExceptionHandler { _, e ->
        showToast("网络错误:" + e.message)
        finish()
    })
    /**
     * rewardProgress, userName, levelText and levelMarkId are set by showUserInfo and reused by
     * showClockInDialog, so the dialog depends on showUserInfo having run first.
     */
    private lateinit var rewardProgress: String
    private lateinit var userInfo: UserInfoResult
    private lateinit var userName: String
    private lateinit var levelText: String
    private var levelMarkId = 0
    /**
     * Set by init from the saved date and cleared by refreshInfo once the dialog has been opened
     * automatically.
     */
    private var isTodayFirst = true
    /**
     * Assigned in showClockInInfo just before showClockInDialog reads it.
     */
    private lateinit var clockInInfo: ClockInResult

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // The back arrow opens LearnRecordActivity and closes this screen instead of only
        // returning to the previous one.
        toolbar.setCenterTitle("学习任务(Learning Tasks)").setNavigationOnClickListener {
            val intent = Intent(this, LearnRecordActivity::class.java)
            startActivity(intent)
            finish()
        }
        setClickListeners()
        // 从sp文件里获取openId数据
        spUtils = SPUtils.getInstance(applicationContext)
        openId = spUtils.getString("openId")
        maxSuperOrder = DataBusUtils.getBookDataList().size.toString()
        println("初始的maxSuperOrder"+maxSuperOrder)
        // The old date is read before it is overwritten, and the format has day precision, so a
        // second creation on the same calendar day compares equal strings and isTodayFirst becomes
        // false.
        val oldDate = spUtils.getString("lastTime")
        // 获取当前时间
      val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd",Locale.CHINA)
        val currentDate = simpleDateFormat.format(Date(System.currentTimeMillis()))
        spUtils.putString("lastTime", currentDate)  // 设置新时间
        isTodayFirst = oldDate != currentDate
    }

    /**
     * The position is read on every resume, so a change saved to SPUtils while another screen was
     * in front is shown; with nothing saved both default to "1". Only this call also reloads the
     * user info.
     */
    override fun onResume() {
        super.onResume()
        superOrder = spUtils.getString("superOrder", "1")
        order = spUtils.getString("order", "1")
        println("学习任务下的课文册数："+superOrder)
        println("学习任务下的课文册数："+order)
        refreshInfo(superOrder, order, isRefreshUserInfo = true)
    }

    /**
     * parse服务器返回的任务数据到activity_task页面
     * @param taskResult TaskResult数据类，里面包含taskJson的结果
     */
    private fun parseTaskInfoToView(taskResult: TaskResult) {
        if (taskResult.errCode == 0) {
            // taskJson数组是1~3级任务从上到下排列
            val tasks = taskResult.data!!.tasks
            // 字词
            val wordTask = tasks[0]
            // Each task's index, the count it asks for, is stored in DataBusUtils as its target
            // for the study screens that open from this page.
            DataBusUtils.wordTarget = wordTask.index
            // nowCount is used directly as the bar progress and, with a percent sign added, as the
            // label text.
            pbReviewWord.progress = wordTask.nowCount
            tvReviewWordPercent.text = wordTask.nowCount.toString() + "%"
            if (wordTask.isFinished) {
                tvReviewWordState.text = getString(R.string.done)
                tvReviewWordState.setTextColor(Color.GREEN)
            } else {
                tvReviewWordState.text = getString(R.string.undone)
                tvReviewWordState.setTextColor(Color.RED)
            }
            tvReviewWordExp.text = wordTask.reward.toString()

            // 听力
            val listenTask = tasks[1]
            DataBusUtils.listenTarget = listenTask.index
            pbListenContent.progress = listenTask.nowCount
            tvListenContentPercent.text = listenTask.nowCount.toString() + "%"
            if (listenTask.isFinished) {
                tvListenContentState.text = getString(R.string.done)
                tvListenContentState.setTextColor(Color.GREEN)
            } else {
                tvListenContentState.text = getString(R.string.undone)
                tvListenContentState.setTextColor(Color.RED)
            }
            tvListenContentExp.text = listenTask.reward.toString()

            //对话
            val dialogueTask = tasks[2]
            DataBusUtils.dialogueTarget = dialogueTask.index
            pbPracticeDialogue.progress = dialogueTask.nowCount
            tvPracticeDialoguePercent.text = dialogueTask.nowCount.toString() + "%"
            if (dialogueTask.isFinished) {
                tvPracticeDialogueState.text = getString(R.string.done)
                tvPracticeDialogueState.setTextColor(Color.GREEN)
            } else {
                tvPracticeDialogueState.text = getString(R.string.undone)
                tvPracticeDialogueState.setTextColor(Color.RED)
            }
            tvPracticeDialogueExp.text = dialogueTask.reward.toString()
        }
    }

    /**
     * Routes all seven image buttons to onClick; enableClick toggles exactly the same seven.
     */
    private fun setClickListeners() {
        ivCustomChoice.setOnClickListener(this)
        ivAvatarBox.setOnClickListener(this)
        ivNextCourse.setOnClickListener(this)
        ivPreCourse.setOnClickListener(this)
        ivReviewWord.setOnClickListener(this)
        ivListenContent.setOnClickListener(this)
        ivPracticeDialogue.setOnClickListener(this)

    }

    private fun enableClick(enable: Boolean) {
        ivCustomChoice.isEnabled = enable
        ivAvatarBox.isEnabled = enable
        ivNextCourse.isEnabled = enable
        ivPreCourse.isEnabled = enable
        ivReviewWord.isEnabled = enable
        ivListenContent.isEnabled = enable
        ivPracticeDialogue.isEnabled = enable
    }


    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing happens.
        when (v?.id) {
            com.garmelio.mlearnchinese.R.id.ivCustomChoice -> startActivity(Intent(this, BookActivity::class.java))
            com.garmelio.mlearnchinese.R.id.ivAvatarBox -> showClockInInfo()
            com.garmelio.mlearnchinese.R.id.ivPreCourse -> preCourse()
            com.garmelio.mlearnchinese.R.id.ivNextCourse -> nextCourse()
            com.garmelio.mlearnchinese.R.id.ivReviewWord -> JumpToStudyModulesUtils.jumpToCharacterAndWord(this)
            com.garmelio.mlearnchinese.R.id.ivListenContent -> JumpToStudyModulesUtils.jumpToListenAndRead(this)
            com.garmelio.mlearnchinese.R.id.ivPracticeDialogue -> JumpToStudyModulesUtils.jumpToDialogue(this)
        }
    }

    /**
     * Example: lesson "5" becomes "4" in the same volume. From lesson "1" of volume "3",
     * superOrder becomes "2" and volume 2's courses are fetched first, because the last lesson
     * number is only known from that list; with 10 courses, order becomes "10". Volume "1" lesson
     * "1" only shows a toast.
     */
    private fun preCourse() {
        if (order == "1") {
            when (superOrder) {
                "1" -> showToast("前面没有课文了哦!")
                else -> { // 向前跳一册
                    superOrder = ("${superOrder.toInt() - 1}")
                    coroutineScope.launch {
                        DataBusUtils.getCoursesDataFromNet(superOrder, order)
                        // 定位到前一册的最后一课; 设置order和superOrder
                        val coursesData = DataBusUtils.getCoursesData(superOrder)
                        order = coursesData!!.size.toString()
                        // Saving both values before refreshing lets onResume restore this lesson
                        // later.
                        spUtils.putString("superOrder", superOrder)
                        spUtils.putString("order", order)
                        refreshInfo(superOrder, order)
                    }
                }
            }
        } else {
            order = ("${order.toInt() - 1}")
            spUtils.putString("order", order)
            refreshInfo(superOrder, order)
        }
    }

    private fun nextCourse() {
        // Compares against the course list cached for the current volume, which refreshInfo
        // fetches each time. Example: volume "2" with 10 lessons at order "10" moves to volume "3"
        // lesson "1", unless "2" equals maxSuperOrder; at order "4" it moves to "5". No fetch is
        // needed before a volume change because a new volume always starts at lesson "1".
        if (order.toInt() == DataBusUtils.getCoursesData(superOrder)!!.size) {
            when (superOrder) {
                maxSuperOrder -> showToast("后面已经没有课文了哦!")
                else -> { // 向后跳一册
                    superOrder = ("${superOrder.toInt() + 1}")
                    order = "1"
                    spUtils.putString("superOrder", superOrder)
                    spUtils.putString("order", order)
                    refreshInfo(superOrder, order)
                }
            }
        } else {
            order = ("${order.toInt() + 1}")
            spUtils.putString("order", order)
            refreshInfo(superOrder, order)
        }
    }

    /**
     * 刷新界面信息
     * @param superOrder
     * @param order
     * @param isRefreshUserInfo 是否刷新用户信息（左上用户名,等级,经验值信息)
     */
    private fun refreshInfo(superOrder: String, order: String, isRefreshUserInfo: Boolean = false) {
        // The parameters shadow the fields of the same names. Steps run in order: user info first,
        // because showUserInfo fills the fields the clock-in dialog shows, then the automatic
        // clock-in, then tasks, then course data for the title.
        coroutineScope.launch {
            showLoading()
            enableClick(false)
            if (isRefreshUserInfo) {
                userInfo = getUserInfo()
                if (userInfo.errCode == 0) {
                    showUserInfo()
                } else {
                    Log.d(
                        TAG,
                        "获取用户信息失败;code ${userInfo.errCode};message ${userInfo.errMsg}"
                    )
                    showToast(userInfo.errMsg)
                    // finish() only asks for the activity to close, so the rest of this coroutine,
                    // which needs the user info, is skipped.
                    this@TaskActivity.finish()
                    return@launch
                }
            }
            // Cleared before the call, so refreshes from the previous and next buttons do not open
            // the dialog again.
            if (isTodayFirst) {
                isTodayFirst = false
                // showClockInInfo launches its own coroutine, so the task request below goes on
                // without waiting for the dialog.
                showClockInInfo()
            }
            val result = getTasksInfo(superOrder, order)
            if (result.errCode == 0) {
                parseTaskInfoToView(result)
            } else {
                Log.d(
                    TAG,
                    "获取任务信息失败;code ${result.errCode}" + " ;message ${result.errMsg}"
                )
                showToast(result.errMsg)
                this@TaskActivity.finish()
            }
            // Loads the volume's courses into DataBusUtils before getCourseData reads them;
            // nextCourse also relies on this cached list for its size check.
            DataBusUtils.getCoursesDataFromNet(superOrder, order)
            println("通过网络获取数据："+DataBusUtils.getCoursesDataFromNet(superOrder, order))
            courseData = DataBusUtils.getCourseData(superOrder, order)
            println("任务界面下的superOrder"+superOrder)
            println("任务界面下的order:"+order)
            println("获取courseData："+courseData)
            // Example: volume 2, lesson 5 gives "第2册 第5课 " followed by the lesson's localeTitle.
            val titleText = "第${courseData?.superOrder}册 第${courseData?.order}课 ${courseData?.localeTitle}"
            tvCourseName.text = titleText
            hideLoading()
            enableClick(true)
        }
    }

    /**
     * Calls loginUser before asking for the month's clock-in data, and hides the loading view
     * before checking the result, so both the dialog path and the error path start with it hidden.
     * An error code closes the screen like the other requests do.
     */
    private fun showClockInInfo() {
        coroutineScope.launch {
            showLoading()
            loginUser()
            // "yyyy/M" gives months without a leading zero, unlike the "yyyy/MM/dd" pattern used
            // for lastTime.
            val simpleDateFormat = SimpleDateFormat("yyyy/M",Locale.CHINA)
            val month = simpleDateFormat.format(Date(System.currentTimeMillis()))
            clockInInfo = getClockInInfo(month)
            println("clockInInfo:$clockInInfo")
            hideLoading()
            println()
            if (clockInInfo.errCode == 0) {
                showClockInDialog()
            } else {
                Log.d(
                    TAG,
                    "获取签到信息失败;code ${clockInInfo.errCode}" + " ;message ${clockInInfo.errMsg}"
                )
                showToast(clockInInfo.errMsg)
                this@TaskActivity.finish()
            }
        }
    }

    /*
     * 前置登录接口
     * */
    suspend fun loginUser() {
        withContext(Dispatchers.Default) {
            val userLoginRequestBody = UserLoginRequestBody("robot", openId)
            val deferred = NetService.retrofitServiceHuaZai.userLoginAsync(userLoginRequestBody)
            deferred.await()
        }
    }

    /**
     * 根据UserInfoResult更新用户信息
     */
    private fun showUserInfo() {
        // curReward and curNeedReward arrive as strings; toInt throws on non-numeric text, which
        // reaches the scope's handler. Example: "30" and "100" give the label "30/100" and a bar
        // at 30 of 100. The name falls back to "小孩子" when none is saved.
        val level = userInfo.curLevel
        val curReward = userInfo.curReward
        val curNeedReward = userInfo.curNeedReward
        rewardProgress = curReward + "/" + curNeedReward
        pbCredit.progress = curReward.toInt()
        pbCredit.max = curNeedReward.toInt()
        tvCreditProgress.text = rewardProgress
        userName = spUtils.getString("name", "小孩子")
        tvUserName.text = userName
        levelText = "Lv${level}"
        tvLevel.text = levelText
        levelMarkId = getImageIdByLevel(level)
        ivLevelMark.setImageResource(levelMarkId)
    }

    /**
     * 根据用户等级返回相应的图片id
     * @param curLevel 用户等级
     * @return 图片的id
     */
    private fun getImageIdByLevel(curLevel: String): Int {
        // Example: level "7" gives mark_gold; anything outside 1..15, including 0, gets mark_king.
        return when (curLevel.toInt()) {
            in 1..5 -> R.drawable.mark_bronze
            in 6..10 -> R.drawable.mark_gold
            in 11..15 -> R.drawable.mark_diamond
            else -> R.drawable.mark_king
        }
    }

    /**
     * 展示打卡的对话框
     */
    private fun showClockInDialog() {
        // The header repeats the values showUserInfo computed. The grid has seven columns, and the
        // adapter receives monthData and firstDay unchanged. The dialog cannot be cancelled by
        // back or outside taps, so ivClose is the only way to dismiss it.
        val builder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.dialog_clock_in, null)
        view.tvUserName.text = userName
        view.tvAccount.text = String.format("账号:%s", userInfo.account)
        view.tvLevel.text = levelText
        view.ivLevelMark.setImageResource(levelMarkId)
        view.pbCredit.max = userInfo.curNeedReward.toInt()
        view.pbCredit.progress = userInfo.curReward.toInt()
        view.tvCreditProgress.text = rewardProgress
        val ss = SpannableStringBuilder()
        ss.append("累计打卡").append(getSpannableString(clockInInfo.data?.clockInDays.toString())).append("天|连续打卡")
            .append(getSpannableString(clockInInfo.data?.clockInContinueDays.toString())).append("天")
        view.tvTotalClockIn.text = ss
        val layoutManager = GridLayoutManager(this, 7)
        view.rvSingDate.layoutManager = layoutManager
        Log.d(TAG, clockInInfo.data!!.monthData.toString())
        val adapter = SignDateAdapter(clockInInfo.data!!.monthData, clockInInfo.data!!.firstDay)
        view.rvSingDate.adapter = adapter
        builder.setView(view)
        builder.setCancelable(false)
        val dialog = builder.create()
        view.ivClose.setOnClickListener { dialog.dismiss() }
        // 在builder.create()后生成了具体的dialog，
        // 这时通过dialog的getWindow方法可得到窗口对象，进而设置它的透明背景。
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * 得到一个指定字体颜色为黄色的字串
     * @param days 天数
     * @return 一个前景色为黄色的SpannableString
     */
    private fun getSpannableString(days: String): SpannableString {
        // The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from
        // spreading to text appended right after it in the builder.
        val yellowDays = SpannableString(days)
        yellowDays.setSpan(
            ForegroundColorSpan(Color.YELLOW),
            0, days.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return yellowDays
    }

    /**
     * Each request helper works the same way: it switches to Dispatchers.Default, builds the body
     * with openId, awaits the Deferred from the Retrofit service and returns the result to the
     * caller's coroutine.
     */
    suspend fun getClockInInfo(month: String): ClockInResult = withContext(Dispatchers.Default) {
        val clockInBody = ClockInRequestBody(openId, month)
        val deferred = NetService.retrofitServiceHuaZai.getClockInAsync(clockInBody)
        deferred.await()
    }

    suspend fun getTasksInfo(superOrder: String, order: String): TaskResult =
        withContext(Dispatchers.Default) {
            Log.d(TAG, "OpenId:$openId superOrder:$superOrder order:$order")
            // The body takes order before superOrder, the reverse of this method's parameter
            // order.
            val taskRequestBody = TaskRequestBody(openId, order, superOrder)
            val deferred = NetService.retrofitServiceHuaZai.getTaskAsync(taskRequestBody)
            deferred.await()
        }

    suspend fun getUserInfo(): UserInfoResult = withContext(Dispatchers.Default) {
        val requestBody = UserInfoRequestBody(openId)
        val deferred = NetService.retrofitServiceHuaZai.getUserInfoAsync(requestBody)
        deferred.await()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine still running in coroutineScope, so no view is touched after the
        // activity is gone.
        dataJob.cancel()
    }

    override fun getLayoutId(): Int = R.layout.activity_task
}
