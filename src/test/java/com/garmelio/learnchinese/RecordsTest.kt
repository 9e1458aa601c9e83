/*
 * Tests the app's learning records under Robolectric: the extension module reached from the lesson
 * screen, the minutes kept under "expandTime", the outcomes screen that turns learning into
 * credit, and the detail screens for recorded words, phrases and dialogues. Each test first calls
 * user() with its own openId, so every test works on a separate account at book 1 lesson 1.
 * Screens are reached by starting one activity with RobotHost and following the activity it
 * launches. Where a test checks server state, it blocks on NetService with runBlocking. List rows
 * are read through item(), which first waits until the RecyclerView has bound them.
 */
package com.garmelio.learnchinese

import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garmelio.learnchinese.activities.DevelopmentActivity
import com.garmelio.learnchinese.activities.DialogueRecordActivity
import com.garmelio.learnchinese.activities.LearnRecordActivity
import com.garmelio.learnchinese.activities.LessonActivity
import com.garmelio.learnchinese.activities.TaskActivity
import com.garmelio.learnchinese.activities.VideoActivity
import com.garmelio.learnchinese.activities.WordPhraseRecordActivity
import com.garmelio.learnchinese.adapters.DevelopmentAdapter
import com.garmelio.learnchinese.entities.DialogueRecord
import com.garmelio.learnchinese.entities.UserInfoRequestBody
import com.garmelio.learnchinese.entities.WordPhraseRecord
import com.garmelio.learnchinese.network.NetService
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import kotlinx.coroutines.runBlocking
import launcher.RobotHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Date

class RecordsTest : AppTest() {

    /**
     * A getter, so each use looks up SPUtils for the current Robolectric application instead of
     * keeping one from an earlier test.
     */
    private val sp get() = SPUtils.getInstance(RuntimeEnvironment.getApplication())

    /**
     * superOrder and order "1" select book 1 lesson 1, which later assertions rely on, such as
     * getCourseData("1", "1") and the 学习1个字 summary.
     */
    private fun user(openId: String) {
        sp.putString("openId", openId)
        sp.putString("superOrder", "1")
        sp.putString("order", "1")
    }

    /**
     * Blocks until the back end returns this account's user info and gives curReward as an Int, so
     * tests can compare the balance with a plain number.
     */
    private fun credit(openId: String) = runBlocking {
        NetService.retrofitServiceHuaZai.getUserInfoAsync(UserInfoRequestBody(openId)).await().curReward.toInt()
    }

    /**
     * Records one learned item for book 1 lesson 1. The module "字" or "词" decides which count
     * rises on the outcomes screen.
     */
    private fun learn(openId: String, module: String, content: String) = runBlocking {
        DataBusUtils.updateLearnRecord(openId, superOrder = 1, order = 1, module = module, content = content, learnType = "听")
    }

    /** Taps the toolbar's navigation icon. */
    private fun navigate(activity: android.app.Activity) {
        // The icon is taken to be the first ImageButton child of the Toolbar. If the toolbar has
        // none, first throws, so the test fails here.
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
    }

    /**
     * Asserts that the holder appears and returns its itemView. The second lookup can use !!
     * because the wait has already confirmed the holder exists.
     */
    private fun item(rv: RecyclerView, position: Int): View {
        assertTrue(waitFor { rv.findViewHolderForAdapterPosition(position) != null })
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun extensionVideoFromTheLessonScreenRecordsAndPlays() {
        user("rec-1")
        val players = ArrayList<ShadowMediaPlayer>()
        // Collects the shadow of every MediaPlayer created from here on, so the test can later
        // check which clip the extension screen played first.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val lesson = RobotHost.start(LessonActivity::class.java)
        // The lesson screen sets its click listeners only after it loads, so the test waits for
        // one on ivDevelopment before tapping.
        assertTrue(waitFor { lesson.findViewById<View>(R.id.ivDevelopment).hasOnClickListeners() })
        lesson.findViewById<View>(R.id.ivDevelopment).performClick()
        val development = RobotHost.follow(lesson) as DevelopmentActivity
        // The android.resource URI of the Chinese introduction clip. Comparing DataSource values
        // checks that one of the collected players was given that raw resource.
        val intro = DataSource.toDataSource("android.resource://${development.packageName}/${R.raw.introduce_development_module_cn}")
        assertTrue(players.any { it.dataSource == intro })
        // Tapping row 1 opens VideoActivity. Its videoUrl extra must equal the expand data that
        // DataBusUtils holds for book 1 lesson 1.
        item(development.findViewById(R.id.rvDevelopment), 1).performClick()
        val video = RobotHost.follow(development) as VideoActivity
        assertEquals(DataBusUtils.getCourseData("1", "1")!!.expand!!.videoUrl, video.intent.getStringExtra("videoUrl"))
        // The video screen must finish on its own. After that, isFirstDevelopment is false and the
        // learn record query for this account returns errCode 0.
        assertTrue(waitFor { video.isFinishing })
        assertEquals(false, sp.getBoolean("isFirstDevelopment"))
        val expand = runBlocking {
            NetService.retrofitServiceHuaZai.getLearnRecordAsync(
                com.garmelio.learnchinese.entities.RecordCounterBody("rec-1", "", 1, 1)).await()
        }
        assertEquals(0, expand.errCode)
        // the holder that showed the picture, recycled into the first spacer, shows none
        val rv = development.findViewById<RecyclerView>(R.id.rvDevelopment)
        val holder = rv.findViewHolderForAdapterPosition(1) as DevelopmentAdapter.DevelopmentViewHolder
        (rv.adapter as DevelopmentAdapter).bindViewHolder(holder, 0)
        assertNull(holder.ivPicture.drawable)
    }

    @Test
    fun leavingTheExtensionAddsEveryMinuteSpent() {
        user("rec-2")
        // The account starts with 3 stored minutes.
        sp.putInt("expandTime", 3)
        val development = RobotHost.start(DevelopmentActivity::class.java)
        // startDate is private, so reflection moves it back 65 minutes and 1 second. The stored
        // total must become 3 + 65 = 68, so the extra second adds nothing.
        DevelopmentActivity::class.java.getDeclaredField("startDate").apply { isAccessible = true }
            .set(development, Date(System.currentTimeMillis() - 65 * 60000L - 1000))
        navigate(development)
        assertEquals(68, sp.getInt("expandTime"))
        assertTrue(development.isFinishing)
        // the system back button records the visit too
        val again = RobotHost.start(DevelopmentActivity::class.java)
        // The second visit started 2 minutes and 1 second ago, so the total goes from 68 to 70.
        DevelopmentActivity::class.java.getDeclaredField("startDate").apply { isAccessible = true }
            .set(again, Date(System.currentTimeMillis() - 2 * 60000L - 1000))
        // A complete key press, down then up, as the system delivers the back button.
        again.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        again.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(again.isFinishing)
        assertEquals(70, sp.getInt("expandTime"))
    }

    /**
     * The back end is stopped for this whole test and started again afterwards.
     */
    @Test
    fun aFailingBackEndNeitherHangsTheOutcomesNorStopsTheExtensionVideo() = whileBackEndIsDown {
        user("rec-6")
        sp.putInt("expandTime", 5)
        val record = RobotHost.start(LearnRecordActivity::class.java)
        // The outcomes screen reports the failure with a toast starting 网络错误 and hides givLoading,
        // so the loading animation does not stay on screen.
        assertTrue(waitFor { lastToast() != null })
        assertTrue(lastToast()!!.startsWith("网络错误"))
        assertEquals(View.GONE, record.findViewById<View>(R.id.givLoading).visibility)
        // the minutes stay for the next visit
        assertEquals(5, sp.getInt("expandTime"))
        // The extension screen still opens the video while its network calls fail.
        val development = RobotHost.start(DevelopmentActivity::class.java)
        item(development.findViewById(R.id.rvDevelopment), 1).performClick()
        assertTrue(RobotHost.follow(development) is VideoActivity)
    }

    @Test
    fun learningOutcomesShowTheHonourAndRewardTodayOnce() {
        user("rec-3")
        // One character, one word and 5 minutes of extension give the totals checked below.
        learn("rec-3", "字", "你")
        learn("rec-3", "词", "你好")
        sp.putInt("expandTime", 5)
        val task = RobotHost.start(TaskActivity::class.java)
        navigate(task)
        val record = RobotHost.follow(task) as LearnRecordActivity
        // Everything was learned today, so today's summary and the all-time summary are the same.
        assertTrue(waitFor { text(record, R.id.tvWordTodayContent) == "学习1个字,1个词" })
        assertEquals("学习1个字,1个词", text(record, R.id.tvWordTotalContent))
        // The stored minutes are reset once the outcomes screen has counted them.
        assertEquals(0, sp.getInt("expandTime"))
        // 1 character + 1 word + 5 minutes
        assertTrue(waitFor { credit("rec-3") == 7 })

        // a second visit the same day pays only what was learned since; leaving clears the visit's records
        learn("rec-3", "字", "好")
        // Built with a controller instead of RobotHost, so the test can drive pause, stop and
        // destroy itself.
        val again = Robolectric.buildActivity(LearnRecordActivity::class.java).setup()
        assertTrue(waitFor { text(again.get(), R.id.tvWordTodayContent) == "学习2个字,1个词" })
        // The new character adds 1, taking the credit from 7 to 8.
        assertTrue(waitFor(3000) { credit("rec-3") == 8 })
        // After more idle time the credit is still 8, so this visit paid once and did not pay
        // again.
        RobotHost.idle(1000)
        assertEquals(8, credit("rec-3"))
        // A word record added just before teardown must be gone after destroy, which shows that
        // leaving clears the record map.
        DataBusUtils.addWordRecord("你", WordPhraseRecord("你", "demo", "mine"))
        again.pause().stop().destroy()
        assertTrue(DataBusUtils.getWordRecordMap().isEmpty())
    }

    @Test
    fun visitRecordingsPlayTheChildsVoiceOrTheDemo() {
        user("rec-4")
        // As the taps below show, the second argument is the demo clip and the third is the
        // child's own recording.
        DataBusUtils.addWordRecord("你", WordPhraseRecord("你", "http://127.0.0.1/demo-ni.wav", "/tmp/ni.mp3"))
        DataBusUtils.addPhraseRecord("你好", WordPhraseRecord("你好", "http://127.0.0.1/demo-nihao.wav", "/tmp/nihao.mp3"))
        val record = RobotHost.start(LearnRecordActivity::class.java)
        assertTrue(waitFor { record.findViewById<View>(R.id.ivWordRecord).hasOnClickListeners() })
        record.findViewById<View>(R.id.ivWordRecord).performClick()
        val detail = RobotHost.follow(record) as WordPhraseRecordActivity
        val rv = detail.findViewById<RecyclerView>(R.id.rvDetail)
        // Row 0 is a summary that lists every word and phrase, each followed by a space. Row 1
        // holds the word 你 and row 2 the phrase 你好.
        assertEquals("字：你 ", (item(rv, 0).findViewById<android.widget.TextView>(R.id.tvTotalWord)).text.toString())
        assertEquals("词：你好 ", (item(rv, 0).findViewById<android.widget.TextView>(R.id.tvTotalPhrase)).text.toString())
        // mediaPlayer is private, so reflection reads it and lets each tap be checked through the
        // shadow's data source.
        val player = WordPhraseRecordActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
            .get(detail) as MediaPlayer
        item(rv, 2).findViewById<View>(R.id.ivRecordVoice).performClick()
        assertEquals(DataSource.toDataSource("/tmp/nihao.mp3"), shadowOf(player).dataSource)
        item(rv, 1).findViewById<View>(R.id.ivDemoVoice).performClick()
        assertEquals(DataSource.toDataSource("http://127.0.0.1/demo-ni.wav"), shadowOf(player).dataSource)
    }

    @Test
    fun visitDialoguesShowTheTitlesAndTranscripts() {
        user("rec-5")
        // The key "a" only indexes the map. The detail screen shows the record's title and
        // transcript.
        DataBusUtils.addDialogueRecord("a", DialogueRecord("第1册 第1课 《你好》", "问：小朋友，你好吗？\n答：我很好"))
        val record = RobotHost.start(LearnRecordActivity::class.java)
        assertTrue(waitFor { record.findViewById<View>(R.id.ivDialogueRecord).hasOnClickListeners() })
        record.findViewById<View>(R.id.ivDialogueRecord).performClick()
        val detail = RobotHost.follow(record) as DialogueRecordActivity
        val rv = detail.findViewById<RecyclerView>(R.id.rvDetail)
        // Row 0 shows the course title between two newlines. Row 1 shows the transcript exactly as
        // stored.
        assertEquals("\n第1册 第1课 《你好》\n", item(rv, 0).findViewById<android.widget.TextView>(R.id.tvCourseNames).text.toString())
        assertEquals("问：小朋友，你好吗？\n答：我很好", item(rv, 1).findViewById<android.widget.TextView>(R.id.tvDialogueRecord).text.toString())
    }
}
