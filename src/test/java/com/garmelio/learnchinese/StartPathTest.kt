/*
 * Tests the start-up path. WelcomeActivity reads openId and name from the launching intent, then
 * deals with the record-audio permission, a missing network and an offered update before it opens
 * the TaskActivity hub. Later tests step through lessons in the hub and open its clock-in
 * calendar. whileBackEndIsDown is a top-level function, so other test classes also use it for
 * failure cases. offeredUpdate sets backend.latestVersion before launch, after which the update
 * dialog appears, and the @After method clears the property so later tests see no offer.
 */
package com.garmelio.learnchinese

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import backend.BackendServer
import com.garmelio.learnchinese.activities.TaskActivity
import com.garmelio.learnchinese.activities.WelcomeActivity
import com.garmelio.learnchinese.utils.SPUtils
import launcher.RobotHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs [block] while the stand-in back end is down, then starts it again on its port. */
internal fun <T> whileBackEndIsDown(block: () -> T): T {
    // The back end is stopped before the block runs. The finally clause starts it again even when
    // an assertion in the block throws, so later tests still have a back end.
    BackendServer.stop()
    try {
        return block()
    } finally {
        // The port is parsed from the learnchinese.server system property. URI.port is -1 when
        // that URI names no port.
        BackendServer.start(java.net.URI(System.getProperty("learnchinese.server")).port)
    }
}

class StartPathTest : AppTest() {

    /**
     * Each extra is added only when it is non-null, so welcome(null) launches with no openId extra
     * at all.
     */
    private fun welcome(openId: String?, name: String? = null): WelcomeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java)
        openId?.let { intent.putExtra("openId", it) }
        name?.let { intent.putExtra("name", it) }
        return RobotHost.start(WelcomeActivity::class.java, intent)
    }

    @Test
    fun desktopLaunchLogsInAndOpensTheTaskHub() {
        // Passing the welcome screen stores the openId in SPUtils, finishes the welcome screen and
        // opens the hub.
        val activity = welcome("start-1", "小明")
        val task = RobotHost.follow(activity) as TaskActivity
        assertTrue(activity.isFinishing)
        assertEquals("start-1", SPUtils.getInstance(task).getString("openId"))
        assertTrue(waitFor { text(task, R.id.tvCourseName) == "第1册 第1课 你好" })
        assertEquals("小明", text(task, R.id.tvUserName))
        // This account has no credit, so the hub shows level Lv1, progress 0/100 and 0% review.
        assertEquals("Lv1", text(task, R.id.tvLevel))
        assertEquals("0/100", text(task, R.id.tvCreditProgress))
        assertEquals("0%", text(task, R.id.tvReviewWordPercent))
        assertEquals(task.getString(R.string.undone), text(task, R.id.tvListenContentState))
        // each task shows its own reward
        assertEquals("10", text(task, R.id.tvReviewWordExp))
        assertEquals("20", text(task, R.id.tvListenContentExp))
        assertEquals("20", text(task, R.id.tvPracticeDialogueExp))
    }

    @Test
    fun launchWithoutOpenIdAsksToOpenFromTheDesktop() {
        // Without an openId the screen shows a toast, destroys itself and starts nothing, so
        // follow returns null.
        val activity = welcome(null)
        assertEquals("请从桌面打开", lastToast())
        assertTrue(activity.isDestroyed)
        assertNull(RobotHost.follow(activity))
    }

    @Test
    fun aRefusalAsksForPermissionAndOneGrantOpensOneTaskHub() {
        // Record-audio permission is denied, so the welcome screen has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = welcome("start-8")
        // A refusal shows a toast and starts no activity.
        RobotHost.answerPermissions(activity, grant = false)
        assertEquals("请给予权限", lastToast())
        assertNull(shadowOf(activity).peekNextStartedActivity())
        RobotHost.answerPermissions(activity, grant = true)
        assertTrue(waitFor { activity.isFinishing })
        RobotHost.idle(2000)
        // generateSequence pops started intents until none remain, so the count covers every
        // launch. The idle period gives a delayed second launch time to appear.
        assertEquals(1, generateSequence { shadowOf(activity).nextStartedActivity }.count())
    }

    @Test
    fun returningToTheWelcomeScreenStartsNothingAgain() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java).putExtra("openId", "start-9")
        // A controller lets the test pause and resume the welcome screen while it is still
        // running.
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup()
        // the child leaves for another screen during the welcome and comes back
        controller.pause().resume()
        assertTrue(waitFor { controller.get().isFinishing })
        RobotHost.idle(2000)
        // A count of 1 shows that coming back to the welcome screen did not start the hub a second
        // time.
        assertEquals(1, generateSequence { shadowOf(controller.get()).nextStartedActivity }.count())
        controller.pause().stop().destroy()
    }

    @Test
    fun aFailingBackEndStillOpensTheTaskHubWhichSaysSoAndCloses() = whileBackEndIsDown {
        // With the back end down, the hub still opens. It then finishes itself after a toast
        // starting 网络错误.
        val task = RobotHost.follow(welcome("start-10")) as TaskActivity
        assertTrue(waitFor { task.isFinishing })
        assertTrue(lastToast()!!.startsWith("网络错误"))
    }

    @Test
    fun noNetworkShowsTheSettingsDialogWhoseExitFinishes() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app see no connection, so the settings dialog appears.
        shadowOf(cm).setActiveNetworkInfo(null)
        val activity = welcome("start-2")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // In this dialog btnNavigate is the exit button, and tapping it finishes the welcome
        // screen.
        val exit = dialog.findViewById<Button>(R.id.btnNavigate)
        assertEquals("退出(Exit)", exit.text.toString())
        exit.performClick()
        assertTrue(activity.isFinishing)
    }

    /** Starts the app while the back end offers version 9.0.0 and returns the update dialog. */
    private fun offeredUpdate(openId: String): Pair<WelcomeActivity, android.app.Dialog> {
        System.setProperty("backend.latestVersion", "9.0.0")
        val activity = welcome(openId)
        // Waits for a showing dialog that contains pbUpdate, which tells the update dialog apart
        // from any other dialog.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.pbUpdate) != null })
        return activity to ShadowDialog.getLatestDialog()
    }

    @After
    fun noUpdate() {
        // Runs after every test, including failed ones, so an offered version never carries over
        // to the next test.
        System.clearProperty("backend.latestVersion")
    }

    @Test
    fun skippingAnOfferedUpdateContinuesToTheTaskHub() {
        val (activity, dialog) = offeredUpdate("start-3")
        // In the update dialog btnNavigate skips the update.
        dialog.findViewById<Button>(R.id.btnNavigate).performClick()
        assertTrue(RobotHost.follow(activity) is TaskActivity)
    }

    @Test
    fun updatingDownloadsTheApkWithProgressThenGoesOnToTheTaskHub() {
        val (activity, dialog) = offeredUpdate("start-4")
        // btnPositive starts the download.
        dialog.findViewById<Button>(R.id.btnPositive).performClick()
        val bar = dialog.findViewById<ProgressBar>(R.id.pbUpdate)
        // Either a visible bar with some progress or a closed dialog passes, because a quick
        // download can close the dialog before any progress is seen.
        assertTrue(waitFor { bar.visibility == View.VISIBLE && bar.progress > 0 || !dialog.isShowing })
        // the installer opens over the app, which goes on to the task hub beneath it
        assertTrue(waitFor { activity.isFinishing })
        // Collects the class name of every started activity. The hub must be among them, next to
        // the installer.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(TaskActivity::class.java.name in opened)
    }

    @Test
    fun aFailedDownloadFallsBackToLoadingTheTaskHub() {
        val (activity, dialog) = offeredUpdate("start-7")
        // a newer release replaces the offered one before the download starts
        System.setProperty("backend.latestVersion", "9.1.0")
        dialog.findViewById<Button>(R.id.btnPositive).performClick()
        assertTrue(RobotHost.follow(activity) is TaskActivity)
        // The failed download leads to a toast starting 更新失败, and the hub still opens.
        assertTrue(lastToast()!!.startsWith("更新失败"))
    }

    @Test
    fun taskHubStepsThroughLessonsAcrossBooks() {
        // The hub is started directly, with only an openId stored.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).putString("openId", "start-5")
        val task = RobotHost.start(TaskActivity::class.java)
        assertTrue(waitFor { text(task, R.id.tvCourseName) == "第1册 第1课 你好" })
        task.findViewById<View>(R.id.ivPreCourse).performClick()
        assertTrue(waitFor { lastToast() != null })
        // Stepping back from the first lesson of book 1 shows a toast and stays on that lesson.
        assertEquals("前面没有课文了哦!", lastToast())
        // Three steps go from 1-1 through 1-2 and 1-3 to 2-1, so book 1 has three lessons here and
        // the next step crosses into book 2.
        repeat(3) { task.findViewById<View>(R.id.ivNextCourse).performClick(); RobotHost.idle(500) }
        assertTrue(waitFor { text(task, R.id.tvCourseName) == "第2册 第1课 数字" })
        // Stepping back from book 2 lesson 1 goes to the last lesson of book 1.
        task.findViewById<View>(R.id.ivPreCourse).performClick()
        assertTrue(waitFor { text(task, R.id.tvCourseName) == "第1册 第3课 我的家" })
    }

    @Test
    fun avatarTapShowsTheClockInCalendar() {
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).putString("openId", "start-6")
        val task = RobotHost.start(TaskActivity::class.java)
        // A dialog shows when the hub opens and is closed with ivClose before the avatar is
        // tapped.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivClose).performClick()
        assertTrue(waitFor { text(task, R.id.tvCourseName).startsWith("第1册") })
        // The calendar dialog shows the account and one day both in total and in a row for this
        // visit, and its date list has an adapter.
        task.findViewById<View>(R.id.ivAvatarBox).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("账号:start-6", dialog.findViewById<android.widget.TextView>(R.id.tvAccount).text.toString())
        assertEquals("累计打卡1天|连续打卡1天", dialog.findViewById<android.widget.TextView>(R.id.tvTotalClockIn).text.toString())
        assertNotNull(dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvSingDate).adapter)
    }
}
