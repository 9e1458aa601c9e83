/*
 * Drives the listen-and-read screens under Robolectric from lesson setup to homework submission.
 * Each test seeds a lesson with `lesson`, starts a screen through RobotHost, then taps and speaks.
 * It checks the shown text, which audio is playing, how much TTS was produced and what the backend
 * stored. TTS output is measured from the bytes written to any shadow AudioTrack. Private fields
 * of screens, views and `BackendServer` are read by name through reflection, so renaming any of
 * them breaks these tests.
 */
package com.garmelio.learnchinese

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.garmelio.learnchinese.activities.ContentEvalActivity
import com.garmelio.learnchinese.activities.ContentVideoActivity
import com.garmelio.learnchinese.activities.EvalDetailActivity
import com.garmelio.learnchinese.activities.ListenAndReadActivity
import com.garmelio.learnchinese.activities.SectionActivity
import com.garmelio.learnchinese.activities.SectionEvalActivity
import com.garmelio.learnchinese.activities.SentenceActivity
import com.garmelio.learnchinese.activities.SentenceEvalActivity
import com.garmelio.learnchinese.altemex.TtsConfig
import com.garmelio.learnchinese.entities.EvalResult
import com.garmelio.learnchinese.entities.Line
import com.garmelio.learnchinese.entities.OneSentence
import com.garmelio.learnchinese.entities.PhraseBase
import com.garmelio.learnchinese.entities.PhraseSentences
import com.garmelio.learnchinese.entities.W
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.garmelio.learnchinese.views.PinYinTextView
import com.google.gson.JsonObject
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import kotlinx.coroutines.runBlocking
import launcher.RobotHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.atomic.AtomicLong

class ListenReadTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Sums the bytes of every AudioTrack write in this test. It is atomic so that writes arriving
     * from any thread all add up.
     */
    private val ttsBytes = AtomicLong()
    private val tts = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> ttsBytes.addAndGet(data.size.toLong()) }

    @Before
    fun listenToTts() {
        // The listener list is static on ShadowAudioTrack. That is why `stopListening` removes
        // this same listener object after each test.
        ShadowAudioTrack.addAudioDataListener(tts)
        // frames wait for the clock like everything else, so an animator does not run the demo audio to its end inside start()
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun stopListening() = ShadowAudioTrack.removeAudioDataListener(tts)

    /** Characters the TTS has said: the synthesizer gives each 20000/(speed + 50) ms of 16-bit samples (pauses are far shorter). */
    private fun spokenChars() = ttsBytes.get() / (2L * TtsConfig.sampleRate * 20 / (TtsConfig.speed + 50))

    /** The SP values and course cache that the earlier screens leave for book [book], lesson [order]. */
    private fun lesson(openId: String, book: String = "1", order: String = "1") {
        // Later screens read openId, superOrder and order from SPUtils, so these values must be
        // stored before any screen starts.
        SPUtils.getInstance(app).apply { putString("openId", openId); putString("superOrder", book); putString("order", order) }
        // Blocks on the suspend call until the course for this book and lesson is fetched and
        // cached. `course()` depends on that cache.
        runBlocking { DataBusUtils.getCoursesDataFromNet(book, order) }
    }

    /**
     * The `!!` fails the test if `lesson` was not called first.
     */
    private fun course() = DataBusUtils.getCourseData(app)!!

    /**
     * Reads the learn record of book 1, lesson 1. The safe calls return null when no record exists
     * yet, which the video test checks before any reading is counted.
     */
    private fun readings(openId: String) = runBlocking { DataBusUtils.getLearnRecordFromNet(openId, 1, 1) }?.mainText?.speechCount

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T

    /**
     * Needs both conditions: a player that is busy with some other section's audio does not count.
     */
    private fun playing(screen: Activity, url: String) =
        field<MediaPlayer>(screen, "mediaPlayer").let { it.isPlaying && shadowOf(it).dataSource == DataSource.toDataSource(url) }

    /**
     * The characters handed to the pinyin view, joined into one string. Empty content gives "".
     */
    private fun shown(screen: Activity) = field<List<String>>(screen.findViewById(R.id.pinYinTvOrvalContent), "mChineseList").joinToString("")

    private fun tap(screen: Activity, id: Int) = screen.findViewById<View>(id).performClick()

    /** Taps a card of the sentence/paragraph list (adapter position = number, after the blank lead row). */
    private fun card(screen: Activity, number: Int) {
        val list = screen.findViewById<RecyclerView>(R.id.rvSections)
        // A view holder exists only after layout has bound that row on the looper, so the test
        // waits before clicking.
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(number) != null })
        list.findViewHolderForAdapterPosition(number)!!.itemView.performClick()
    }

    /**
     * The resource the record button's drawable was created from, or null when the button has no
     * drawable.
     */
    private fun recordIcon(screen: Activity) = screen.findViewById<ImageView>(R.id.givRecord).drawable?.let { shadowOf(it).createdFromResId }

    /** After the invitation, evaluation starts by itself: the child reads [said], taps the record button to stop. */
    private fun readAloud(screen: Activity, said: String): EvalDetailActivity {
        // The selected icon marks that recording has begun. The long wait covers the demo audio
        // and the spoken invitation, which both come first.
        assertTrue(waitFor(20000) { recordIcon(screen) == R.drawable.record_selected })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.givRecord).visibility)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.tvTips).visibility)
        RobotHost.speak(said)
        // Lets the spoken input reach the recognizer before the tap stops recording.
        RobotHost.idle(300)
        tap(screen, R.id.givRecord)
        // Waits up to 30 s for the next started screen. The cast fails the test if that screen is
        // not the result screen.
        return RobotHost.follow(screen, 30000) as EvalDetailActivity
    }

    private fun invitation() = app.getString(R.string.invite_child_speak).length

    /**
     * Opens the result screen directly with the extras it reads: the result, the evaluated text
     * and the recording URL.
     */
    private fun detail(result: EvalResult, text: String, url: String = "http://127.0.0.1:1/audio/r.wav"): EvalDetailActivity {
        val bundle = Bundle().apply { putParcelable("result", result); putString("evalText", text); putString("evalUrl", url) }
        return RobotHost.start(EvalDetailActivity::class.java, Intent(app, EvalDetailActivity::class.java).putExtras(bundle))
    }

    /**
     * Builds a single-line result whose two score fields both hold `score`.
     */
    private fun result(score: Double, vararg words: W) = EvalResult("general", listOf(Line(words.toList())), score, score, "1", 0.0)

    private fun stars(screen: Activity) =
        listOf(R.id.ivStar1, R.id.ivStar2, R.id.ivStar3, R.id.ivStar4, R.id.ivStar5).count { screen.findViewById<ImageView>(it).drawable != null }

    @Suppress("UNCHECKED_CAST")
    private fun homework(openId: String): List<JsonObject> {
        // The server thread may write USERS while the test reads it. Copying the list under the
        // map's lock gives a snapshot that is safe to count.
        val users = BackendServer::class.java.getDeclaredField("USERS").apply { isAccessible = true }.get(null) as Map<String, Any>
        return synchronized(users) { users[openId]?.let { field<List<JsonObject>>(it, "homework").toList() } ?: emptyList() }
    }

    @Test
    fun listenAndReadCountsReadingsAgainstTheTargetAndIntroducesItselfUntilTheFirstTap() {
        // Each test uses its own openId because the backend runs once per process, so records from
        // different tests never mix.
        lesson("listen-1")
        DataBusUtils.listenTarget = 2 // the 听读 task's target, as the task hub stores it
        val screen = RobotHost.start(ListenAndReadActivity::class.java)
        // On the first open, the screen plays its introduction.
        assertTrue(field<MediaPlayer>(screen, "mediaPlayer").isPlaying)
        assertTrue(waitFor { text(screen, R.id.tvContentCounter) == "0/2" })
        tap(screen, R.id.ivContent)
        assertEquals(ContentEvalActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Three readings are recorded against a target of 2.
        repeat(3) { runBlocking { DataBusUtils.updateLearnRecord("listen-1", superOrder = 1, order = 1, module = "课文") } }
        val again = RobotHost.start(ListenAndReadActivity::class.java)
        // Once the first tap has happened, a new screen creates no player, so the introduction
        // does not play again.
        assertNull(field<MediaPlayer?>(again, "mediaPlayer"))
        // The counter is capped at the target: three readings still show "2/2".
        assertTrue(waitFor { text(again, R.id.tvContentCounter) == "2/2" })
    }

    @Test
    fun wholeTextPlaysEachSectionWithTheHighlightThenInvitesAndEvaluatesTheReading() {
        lesson("listen-2")
        val screen = RobotHost.start(ContentEvalActivity::class.java)
        val words = screen.findViewById<PinYinTextView>(R.id.pinYinTvOrvalContent)
        // This is the whole text, 你好你好吗我很好谢谢, with one pinyin entry per character.
        assertEquals("nǐ hǎo nǐ hǎo ma wǒ hěn hǎo xiè xie", field<List<String>>(words, "mPinYinList").joinToString(" "))
        val sections = course().sections
        // Section 0 covers characters 0–4. While its voice plays, the highlight index is expected
        // between 1 and 4.
        assertTrue(waitFor { playing(screen, sections[0].voiceUrl) && field<Int>(words, "colorTextIndex") in 1..4 })
        // Section 1 covers characters 5–9, so the highlight moves to 6–9 with the second voice.
        assertTrue(waitFor { playing(screen, sections[1].voiceUrl) && field<Int>(words, "colorTextIndex") in 6..9 })
        val result = readAloud(screen, "你好你好吗我很好")
        // The whole text plays recorded audio, so the only TTS output is the invitation.
        assertEquals(invitation().toLong(), spokenChars())
        assertEquals("你好你好吗我很好谢谢", text(result, R.id.tvEvalResult))
        // Across these tests, the expected score equals the share of characters read: 8 of 10
        // gives 80 here, 2 of 2 gives 100 and 2 of 5 gives 40.
        assertEquals(80.0, result.evalResult!!.score, 0.0)
    }

    @Test
    fun sentenceCardIsReadByTtsThenTheChildsReadingIsEvaluated() {
        lesson("listen-3")
        val listen = RobotHost.start(ListenAndReadActivity::class.java)
        tap(listen, R.id.ivSentence)
        val cards = RobotHost.follow(listen) as SentenceActivity
        card(cards, 1)
        assertTrue(RobotHost.visibleTexts(cards).containsAll(listOf("第1句", "第2句")))
        val screen = RobotHost.follow(cards) as SentenceEvalActivity
        assertEquals("你好", shown(screen))
        val result = readAloud(screen, "你好")
        // The TTS reads the two characters of 你好 and then the invitation.
        assertEquals(2L + invitation(), spokenChars())
        assertEquals("你好", text(result, R.id.tvEvalResult))
        assertEquals(100.0, result.evalResult!!.score, 0.0)
    }

    @Test
    fun aFailedEvaluationResetsTheRecordButtonSoATapTriesAgain() {
        lesson("listen-8")
        // Index 2 selects the third sentence, 我很好, which is read at the end.
        DataBusUtils.itemIndex = 2
        val server = System.getProperty("altemex.evalServer")
        System.setProperty("altemex.evalServer", "127.0.0.1:1") // nothing listens there
        // The finally block puts the real eval address back even if an assertion fails, so that
        // the retry and later tests reach the server.
        val screen = try {
            RobotHost.start(SentenceEvalActivity::class.java).also { screen ->
                assertTrue(waitFor(20000) { recordIcon(screen) == R.drawable.record_selected })
                tap(screen, R.id.givRecord)
                // After the failure, the button returns to its normal icon.
                assertTrue(waitFor { recordIcon(screen) == R.drawable.record_normal })
            }
        } finally {
            System.setProperty("altemex.evalServer", server)
        }
        // This tap starts a new recording. `readAloud` then waits for the selected icon again.
        tap(screen, R.id.givRecord)
        assertEquals("我很好", text(readAloud(screen, "我很好"), R.id.tvEvalResult))
    }

    @Test
    fun paragraphCardPlaysItsDemoAudioThenTheChildsReadingIsEvaluated() {
        lesson("listen-4")
        val listen = RobotHost.start(ListenAndReadActivity::class.java)
        tap(listen, R.id.ivParagraph)
        val cards = RobotHost.follow(listen) as SectionActivity
        card(cards, 1)
        assertTrue(RobotHost.visibleTexts(cards).containsAll(listOf("第1段落", "第2段落")))
        val screen = RobotHost.follow(cards) as SectionEvalActivity
        assertEquals("你好你好吗", shown(screen))
        // A paragraph card plays the recorded voice of its section rather than using TTS.
        assertTrue(waitFor { playing(screen, course().sections[0].voiceUrl) })
        val result = readAloud(screen, "你好")
        assertEquals(invitation().toLong(), spokenChars())
        assertEquals("你好你好吗", text(result, R.id.tvEvalResult))
        assertEquals(40.0, result.evalResult!!.score, 0.0)
    }

    @Test
    fun aSentenceOrParagraphWithoutWordsIsEmptyTextAndTheWholeTextPlaysOnPastIt() {
        lesson("listen-9")
        val full = course()
        // Puts an empty sentence and an empty copy of section 0 first. The real items shift to
        // index 1, and index 0 is empty in both lists.
        DataBusUtils.putCoursesData("1", mapOf("1" to full.copy(
            sentences = listOf(OneSentence(PhraseBase(null, ""))) + full.sentences!!,
            sections = listOf(full.sections[0].copy(sentences = PhraseSentences(null, ""))) + full.sections)))
        DataBusUtils.itemIndex = 0
        // A sentence without words shows nothing.
        assertEquals("", shown(RobotHost.start(SentenceEvalActivity::class.java))) // nothing to say, so the TTS stays silent
        val paragraph = RobotHost.start(SectionEvalActivity::class.java)
        assertEquals("", shown(paragraph))
        assertTrue(waitFor(20000) { lastToast() == "空文本（Empty Text!）" }) // its voice plays, then the invitation
        val screen = RobotHost.start(ContentEvalActivity::class.java)
        val words = screen.findViewById<PinYinTextView>(R.id.pinYinTvOrvalContent)
        assertEquals("你好你好吗我很好谢谢", shown(screen))
        // The empty leading section adds no characters. Reaching section 1's voice with the
        // highlight at 6–9 shows that playback went past it.
        assertTrue(waitFor { playing(screen, full.sections[1].voiceUrl) && field<Int>(words, "colorTextIndex") in 6..9 })
    }

    @Test
    fun resultColoursWordsLightsStarsReplaysAndSubmitsHomeworkOnEveryTap() {
        lesson("listen-5", "2", "3")
        val url = "http://127.0.0.1:1/audio/homework.wav"
        // Expected colours by word score: 9 is green, 8 orange, 6 red and 5.99 black. The "sil"
        // entry adds no character, so the spans cover 5 characters.
        val screen = detail(result(85.0, W(2, "我是", 9.0), W(1, "sil", 0.0), W(2, "学", 8.0), W(2, "生", 6.0), W(2, "吗", 5.99)), "我是学生吗", url)
        val spanned = screen.findViewById<android.widget.TextView>(R.id.tvEvalResult).text as Spanned
        val colours = spanned.getSpans(0, spanned.length, ForegroundColorSpan::class.java)
            .map { Triple(spanned.getSpanStart(it), spanned.getSpanEnd(it), it.foregroundColor) }.sortedBy { it.first }
        val (green, orange, red, black) = listOf(android.R.color.holo_green_light, android.R.color.holo_orange_light,
            android.R.color.holo_red_light, android.R.color.black).map { app.getColor(it) }
        assertEquals(listOf(Triple(0, 2, green), Triple(2, 3, orange), Triple(3, 4, red), Triple(4, 5, black)), colours)
        // A score of 85 falls in the 80–89.9 band, which gives 4 stars.
        assertEquals(4, stars(screen))

        tap(screen, R.id.ivRecordReplay)
        assertTrue(waitFor { playing(screen, url) })
        tap(screen, R.id.ivReturnListenRead)
        assertEquals(ListenAndReadActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        tap(screen, R.id.ivSubmitHomework)
        assertTrue(waitFor { homework("listen-5").size == 1 })
        assertEquals("提交成功", lastToast())
        // A second tap also stores homework. Only the toast changes.
        tap(screen, R.id.ivSubmitHomework)
        assertTrue(waitFor { homework("listen-5").size == 2 })
        assertEquals("已经提交成功咯", lastToast())
        val sent = homework("listen-5")[0]
        // The level is the star count. The title combines book 2, lesson 3 and the lesson's name
        // from the course.
        assertEquals(listOf("listen-5", "listen-5", "第2册 第3课 上学", "我是学生吗", "4", url),
            listOf("openId", "Account", "LocaleTitle", "courseText", "EvaluatingLevel", "EvaluatingUrl").map { sent[it].asString })
        // courseId carries the book, searchid the lesson and EvaluatingMark the whole score.
        assertEquals(listOf(2, 3, 85), listOf("courseId", "searchid", "EvaluatingMark").map { sent[it].asInt })
    }

    @Test
    fun starsAndTheSubmittedLevelFollowTheScoreThresholds() {
        lesson("listen-7")
        var sent = 0
        // The bands include their lower bound: 90 and up gives 5, 80 gives 4, 70 gives 3, 60 gives
        // 2 and anything below 60 gives 1. 89.9 and 69.9 check that each bound is exact.
        for ((score, level) in listOf(90.0 to 5, 89.9 to 4, 80.0 to 4, 70.0 to 3, 69.9 to 2, 60.0 to 2, 59.9 to 1)) {
            val screen = detail(result(score, W(2, "你", score / 10)), "你")
            assertEquals("score $score", level, stars(screen))
            tap(screen, R.id.ivSubmitHomework)
            assertTrue(waitFor { homework("listen-7").size == sent + 1 })
            assertEquals("score $score", "$level", homework("listen-7")[sent++]["EvaluatingLevel"].asString)
        }
        // Seven result screens were opened, so seven readings are expected.
        assertEquals(sent, readings("listen-7")) // each result screen counts a reading of the text
    }

    @Test
    fun contentVideoOpensTheWholeTextAtItsEndOrCountsALessonWithoutSectionsAsDone() {
        lesson("listen-6")
        val video = RobotHost.start(ContentVideoActivity::class.java)
        assertEquals(course().videoUrl, field<String>(video.findViewById<StandardGSYVideoPlayer>(R.id.vpContent), "url"))
        // The next screen starts only when the video reaches its end.
        assertTrue(waitFor { shadowOf(video).peekNextStartedActivity() != null })
        assertEquals(ContentEvalActivity::class.java.name, shadowOf(video).nextStartedActivity.component!!.className)
        // Opening the whole text from the video records no reading.
        assertNull(readings("listen-6"))

        // With no sections, the screen closes itself, shows a toast and counts the lesson as read
        // once.
        DataBusUtils.putCoursesData("1", mapOf("1" to course().copy(sections = emptyList())))
        val bare = RobotHost.start(ContentVideoActivity::class.java)
        assertTrue(waitFor { bare.isFinishing })
        assertEquals("完成课文学习", lastToast())
        assertEquals(1, readings("listen-6"))
    }
}
