/*
 * Tests choosing a book, a lesson and a module by voice and by tap, the question-and-answer
 * dialogue, and the first-run guide that asks for the child's name. Before each test, the shared
 * TtsAndAsrPresenter gets an engine subclass that adds every spoken text to heard. A media info
 * provider adds every clip to clips, so tests can assert what was said and played, and in what
 * order. Speech goes through say(), which waits until the recognizer's private engineState is Asr.
 * Screens are driven through ActivityControllers with next() and back(). VoiceRulesTest checks the
 * number parsing and yes detection without Android.
 */
package com.garmelio.learnchinese

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.EngineState
import com.altemex.sdk.asr.handler.AsrHandler
import com.altemex.sdk.tts.AltemexTtsEngine
import com.altemex.sdk.tts.audiotrack.AndroidAudioTrack
import com.garmelio.learnchinese.activities.BookActivity
import com.garmelio.learnchinese.activities.CharacterAndWordActivity
import com.garmelio.learnchinese.activities.CourseActivity
import com.garmelio.learnchinese.activities.DevelopmentActivity
import com.garmelio.learnchinese.activities.DialogueActivity
import com.garmelio.learnchinese.activities.GuideActivity
import com.garmelio.learnchinese.activities.LessonActivity
import com.garmelio.learnchinese.activities.ListenAndReadActivity
import com.garmelio.learnchinese.altemex.AsrResultUtils
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.ParseStringToNumberUtils
import com.garmelio.learnchinese.utils.SPUtils
import kotlinx.coroutines.runBlocking
import launcher.RobotHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Choosing book, lesson and module by tap or voice; the dialogue; the first-run guide. */
class VoiceTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = SPUtils.getInstance(app)
    /** What the TTS engine was asked to say, and which media clips were played. */
    private val heard = ArrayList<String>()
    private val clips = ArrayList<DataSource>()

    @Before
    fun listenToTheApp() {
        // The provider records each data source when asked for its info. It gives every clip
        // RobotHost.CLIP_MS of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { clips.add(it); ShadowMediaPlayer.MediaInfo(RobotHost.CLIP_MS, 0) }
        val presenter = TtsAndAsrPresenter.getInstance()
        presenter.init(app)
        // The presenter's engine is released before it is replaced, so the recording subclass
        // becomes the presenter's TTS engine.
        presenter.releaseTtsEngine()
        presenter.altemexTtsEngine = object : AltemexTtsEngine(app, AndroidAudioTrack(22050), true) {
            override fun playTts(text: String) {
                heard.add(text)
                // The super call lets the engine go on speaking as before.
                super.playTts(text)
            }
        }.apply { init() }
    }

    private fun clip(res: Int) = DataSource.toDataSource("android.resource://${app.packageName}/$res")

    private fun prefs(openId: String, vararg values: Pair<String, Any>) {
        sp.putString("openId", openId)
        // Booleans are stored with putBoolean. Every other value is stored as its string, which is
        // how superOrder and order are read.
        for ((k, v) in values) if (v is Boolean) sp.putBoolean(k, v) else sp.putString(k, v.toString())
    }

    private fun listening() = TtsAndAsrPresenter.getInstance().altemexAsrEngine?.let {
        // engineState is private and read by reflection. A missing engine gives null, which is not
        // Asr, so listening() is false.
        AltemexAsrEngine::class.java.getDeclaredField("engineState").apply { isAccessible = true }.get(it)
    } == EngineState.Asr

    /** Waits until the app listens, then the child says [text]. */
    private fun say(text: String) {
        assertTrue("listening", waitFor { listening() })
        RobotHost.speak(text)
    }

    private fun <T : Activity> launch(cls: Class<T>) = Robolectric.buildActivity(cls).setup()

    /** Idles until [from] starts an activity; then [from] pauses and the new one starts, as on a device. */
    @Suppress("UNCHECKED_CAST")
    private fun next(from: ActivityController<out Activity>): ActivityController<Activity> {
        // The started intent is consumed here, so a later started() call does not see it again.
        assertTrue("started", waitFor { shadowOf(from.get()).peekNextStartedActivity() != null })
        val intent = shadowOf(from.get()).nextStartedActivity
        // The old screen is paused before the new one is set up, as on a device.
        from.pause()
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** The child leaves [top] and comes back to [below]. */
    private fun back(top: ActivityController<*>, below: ActivityController<*>) {
        top.pause().stop().destroy()
        below.resume()
    }

    /**
     * Pops the next started activity and gives its class name, or null when nothing was started.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /**
     * The !! fails the test if the row has not been bound.
     */
    private fun tapItem(a: Activity, list: Int, position: Int) =
        a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun bookIsChosenByVoiceOrTapAndBackCloses() {
        prefs("voice-1")
        val ctl = launch(BookActivity::class.java)
        val book = ctl.get()
        assertTrue(waitFor { RobotHost.visibleTexts(book).containsAll(listOf("华语 第一册", "Chinese Book 1")) })
        // Only four books exist, so the ninth cannot be found and the app answers once with the
        // not-found line.
        say("第九册")
        // Only the welcome clip and the choose-book clip have played so far, in that order.
        assertEquals(listOf(clip(R.raw.welcome_cn), clip(R.raw.choice_book_cn)), clips)
        assertTrue(waitFor { heard == listOf("没有找到你说的呢！") })
        say("第二册")
        val course = next(ctl)
        assertEquals("好的。", heard.last())
        assertTrue("华语 第二册(Chinese Book 2)" in RobotHost.visibleTexts(course.get()))
        // Tapping row 1 sends the book 1 name in the bookName extra.
        tapItem(book, R.id.rvBooks, 1)
        assertEquals("华语 第一册(Chinese Book 1)", shadowOf(book).nextStartedActivity.extras!!.getString("bookName"))
        back(course, ctl)
        // After coming back, saying 返回 closes the book screen.
        say("返回")
        assertTrue(waitFor { book.isFinishing })
    }

    @Test
    fun lessonIsChosenByVoiceOrTapAndStored() {
        prefs("voice-2", "isFirstBook" to false)
        val book = launch(BookActivity::class.java)
        assertTrue(waitFor { book.get().findViewById<RecyclerView>(R.id.rvBooks).adapter?.itemCount == 4 })
        // The Arabic numeral is accepted as well.
        say("第2册")
        val ctl = next(book)
        val course = ctl.get()
        // Tapping row 1 stores book 2 lesson 1 and opens LessonActivity.
        tapItem(course, R.id.rvLessons, 1)
        assertEquals(LessonActivity::class.java.name, started(course))
        assertEquals("2" to "1", sp.getString("superOrder") to sp.getString("order"))
        // Pausing and resuming makes the course screen listen again.
        ctl.pause().resume()
        // Lesson 4 is not found, so book 2 has three lessons here.
        say("第4课")
        assertTrue(waitFor { heard.last() == "没有找到你说的呢！" })
        say("第三课")
        val lesson = next(ctl)
        assertEquals("好的。", heard.last())
        assertEquals("3", sp.getString("order"))
        assertTrue(waitFor { "上学(Going to school)" in RobotHost.visibleTexts(lesson.get()) })
        back(lesson, ctl)
        say("back")
        assertTrue(waitFor { course.isFinishing })
    }

    @Test
    fun modulesOpenByTapOrVoiceAfterTheEnglishIntroduction() {
        // With isCH false, the lesson screen plays the English introduction and choice clips.
        prefs("voice-3", "isCH" to false, "superOrder" to "1", "order" to "1")
        val ctl = launch(LessonActivity::class.java)
        val lesson = ctl.get()
        assertTrue(waitFor { "你好(Hello)" in RobotHost.visibleTexts(lesson) && listening() })
        assertEquals(listOf(clip(R.raw.introduce_process_en), clip(R.raw.choice_module_en)), clips)
        val modules = listOf(
            Triple(R.id.ivCharacterAndWord, "字词", CharacterAndWordActivity::class.java),
            Triple(R.id.ivListenAndRead, "听读", ListenAndReadActivity::class.java),
            Triple(R.id.ivDialogue, "对话", DialogueActivity::class.java),
            Triple(R.id.ivDevelopment, "拓展", DevelopmentActivity::class.java)
        )
        for ((view, _, cls) in modules) {
            lesson.findViewById<View>(view).performClick()
            assertEquals(cls.name, started(lesson))
        }
        for ((_, word, cls) in modules) {
            // Each spoken choice starts from pause and resume, so the screen listens again after
            // the previous module opened.
            ctl.pause().resume()
            say(word)
            assertTrue(waitFor { shadowOf(lesson).peekNextStartedActivity() != null })
            assertEquals(cls.name, started(lesson))
            RobotHost.idle(800) // the final result follows the partial one: it must not open the module again
            assertNull(started(lesson))
        }
        // closed: its player is released and the shared recognizer no longer holds it
        val player = LessonActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(lesson)
        ctl.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player as MediaPlayer).state)
        // iAsrResultListener is a static field, read with get(null). It must be null once the
        // lesson screen is destroyed.
        assertNull(AsrHandler::class.java.getDeclaredField("iAsrResultListener").apply { isAccessible = true }.get(null))
    }

    private fun dialogue(openId: String, order: String): Pair<ActivityController<Activity>, () -> String> {
        // isFirstLesson false, and the helper returns the dialogue controller with a lambda that
        // reads tvHuaZai on demand.
        prefs(openId, "superOrder" to "1", "order" to order, "isFirstLesson" to false)
        val lesson = launch(LessonActivity::class.java)
        assertTrue(waitFor { lesson.get().findViewById<View>(R.id.ivDialogue).hasOnClickListeners() })
        lesson.get().findViewById<View>(R.id.ivDialogue).performClick()
        val dialogue = next(lesson)
        return dialogue to { text(dialogue.get(), R.id.tvHuaZai) }
    }

    @Test
    fun dialogueJudgesAnswersCountsAndRecords() {
        val (ctl, huaZai) = dialogue("voice-4", "3")
        val dialogue = ctl.get()
        // Lesson 3 has two questions, so the counter starts at 1/2.
        assertTrue(waitFor { huaZai() == "你家有几口人？" && listening() })
        assertEquals("1/2", text(dialogue, R.id.tvCounter))
        ctl.pause().stop().restart().resume() // the child leaves the app for a moment: the question is asked again
        say("我家有三口人")
        assertTrue(waitFor { huaZai() == "你爱你的妈妈吗？" && listening() })
        assertEquals("2/2", text(dialogue, R.id.tvCounter))
        say("我不爱妈妈") // holds the key 爱, but the wrong key 不爱 is judged first
        assertTrue(waitFor { dialogue.isFinishing })
        // The first question is heard twice because of the restart. Each answer gets its own
        // reply, and a closing line ends the dialogue.
        assertEquals(
            listOf(app.getString(R.string.introduce_dialogue_cn), "你家有几口人？", "你家有几口人？", "真是幸福的一家！",
                "你爱你的妈妈吗？", "妈妈很爱你哦。", "对话结束了，请你继续学习其它内容吧!"), heard
        )
        // The back end counts one answer for book 1 lesson 3.
        assertTrue(waitFor { runBlocking { DataBusUtils.getLearnRecordFromNet("voice-4", 1, 3) }?.QACount == 1 })
        // The transcript is kept under the course title, with numbered questions and answers
        // separated by blank lines.
        assertEquals(
            "\n问题1：你家有几口人？\n\n我的回答：我家有三口人\n\n问题2：你爱你的妈妈吗？\n\n我的回答：我不爱妈妈\n",
            DataBusUtils.getDialogueRecord()["第1册 第3课 《我的家》"]!!.dialogueRecord
        )
    }

    @Test
    fun anAnswerWithoutAKeyWaitsAndIsWrongOnlyAfterFiveSeconds() {
        val (ctl, huaZai) = dialogue("voice-5", "1")
        val dialogue = ctl.get()
        assertTrue(waitFor { huaZai() == "小朋友，你好吗？" && listening() })
        // The time the question was asked, used to wait past five seconds below.
        val asked = System.currentTimeMillis()
        say("哈哈")
        // Still on the same question 1.5 seconds later, so an answer without a key is not judged
        // wrong at once.
        RobotHost.idle(1500)
        assertEquals("小朋友，你好吗？", huaZai())
        while (System.currentTimeMillis() - asked < 6200) RobotHost.idle(100) // the app times answers in real seconds
        // Another answer after more than five seconds is judged wrong, and the consolation line is
        // spoken.
        say("嘿")
        assertTrue(waitFor { dialogue.isFinishing })
        assertTrue("没关系，明天会更好的。" in heard)
    }

    private fun guideToName(openId: String): ActivityController<GuideActivity> {
        prefs(openId)
        val ctl = launch(GuideActivity::class.java)
        // btnPositive in the first dialog sets isCH to true.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnPositive).performClick()
        assertTrue(sp.getBoolean("isCH", false))
        return ctl
    }

    /** The child says [words] (if any) and taps the record button once the reply shows. */
    private fun answer(guide: Activity, words: String?) {
        words?.let { say(it) }
        // Passes once the reply shows the spoken words, or an empty reply when nothing was said,
        // and the screen is listening again.
        assertTrue(waitFor { text(guide, R.id.tvUserReply) == (words ?: "") && listening() })
        guide.findViewById<View>(R.id.givRecord).performClick()
    }

    @Test
    fun guideTakesTheNameByVoiceOrTypingThenOpensBooks() {
        val ctl = guideToName("voice-6")
        val guide = ctl.get()
        // The name after 叫做 is taken, and the guide asks whether it is right.
        answer(guide, "我叫做小明")
        assertTrue(waitFor { text(guide, R.id.tvHuaZai) == "你的名字是叫做小明 吗？" })
        // Tapping with no answer makes the guide ask again.
        answer(guide, null)
        assertTrue(waitFor { text(guide, R.id.tvHuaZai) == "我没有听清，你能再说一遍吗？" })
        answer(guide, "不是")
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.etName) != null })
        val dialog = ShadowDialog.getLatestDialog()
        // Confirming with an empty name keeps the dialog open.
        dialog.findViewById<Button>(R.id.btnPositive).performClick()
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.etName).setText("小红")
        dialog.findViewById<Button>(R.id.btnPositive).performClick()
        val book = next(ctl)
        assertTrue(guide.isFinishing)
        // Confirming a typed name stores it, sets isFirst to false and opens the book screen.
        assertEquals("小红" to false, sp.getString("name") to sp.getBoolean("isFirst"))
        assertTrue(waitFor { book.get().findViewById<RecyclerView>(R.id.rvBooks).adapter?.itemCount == 4 })
        say("第九册")
        RobotHost.idle(1000)
        say("第二册")
        assertTrue(next(book).get() is CourseActivity)
        // The guide started no other activity.
        assertNull(started(guide))
    }

    @Test
    fun aNameSaidAloneIsKeptWholeAndAYesConfirmsIt() {
        val guide = guideToName("voice-7").get()
        // A name said on its own is taken whole.
        answer(guide, "小明")
        assertTrue(waitFor { text(guide, R.id.tvHuaZai) == "你的名字是叫做小明 吗？" })
        answer(guide, "是的")
        assertTrue(waitFor { guide.isFinishing })
        assertEquals("小明", sp.getString("name"))
    }

    @Test
    fun theShortFormWithJiaoGivesTheNameAfterIt() {
        val guide = guideToName("voice-8").get()
        // With 叫 instead of 叫做, the name is still the text after it.
        answer(guide, "我叫小红")
        assertTrue(waitFor { text(guide, R.id.tvHuaZai) == "你的名字是叫做小红 吗？" })
    }
}

/** The rules the voice choices rest on. */
class VoiceRulesTest {
    @Test
    fun spokenOrdinalsGiveTheirNumber() {
        // Each result pairs the number with the matched ordinal text. In 我要第十二课 only 第十二课 matches.
        // Without 第 or without a numeral, the result is -1 with an empty string.
        val said = listOf("第2册", "我要第十二课", "第十册", "第二十课", "第二十七课", "第九十九册", "二册", "第课")
        assertEquals(
            listOf(2 to "第2册", 12 to "第十二课", 10 to "第十册", 20 to "第二十课", 27 to "第二十七课",
                99 to "第九十九册", -1 to "", -1 to ""),
            said.map { ParseStringToNumberUtils.getChineseNumber(it) }
        )
    }

    @Test
    fun onlyAnAffirmativeConfirms() {
        // Affirmatives in Chinese and English pass. Negations, unrelated words and an empty string
        // do not.
        assertTrue(listOf("是的", "对", "嗯嗯", "好的", "可以", "Yes", "yeah", "OK").all { AsrResultUtils.isYes(it) })
        assertFalse(listOf("不是", "不对", "不要", "No", "nope", "我不知道", "小明", "").any { AsrResultUtils.isYes(it) })
    }
}
