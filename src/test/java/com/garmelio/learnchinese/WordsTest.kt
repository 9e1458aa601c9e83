/*
 * Robolectric tests of the character and word lists and the screens they open. Most tests store an
 * openId, lesson order and first-word flag through SPUtils, open TaskActivity and tap its review
 * entry to reach CharacterAndWordActivity. They then drive the word, phrase and writing screens by
 * clicks and check visible texts, text drawn on a canvas, media state and the learn record read
 * back through DataBusUtils. Each test uses its own openId, so one test's record lookups see none
 * of another's updates. Results are awaited with waitFor, and DeviceRecorder replaces
 * MediaRecorder in the two tests that record.
 */
package com.garmelio.learnchinese

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.garmelio.learnchinese.activities.CharacterAndWordActivity
import com.garmelio.learnchinese.activities.PhraseActivity
import com.garmelio.learnchinese.activities.TaskActivity
import com.garmelio.learnchinese.activities.WordActivity
import com.garmelio.learnchinese.activities.WriteActivity
import com.garmelio.learnchinese.entities.OnePhrase
import com.garmelio.learnchinese.entities.PhraseBase
import com.garmelio.learnchinese.entities.PhraseSentences
import com.garmelio.learnchinese.entities.WordBase
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.runBlocking
import launcher.RobotHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.File

class WordsTest : AppTest() {

    /** A device's recorder: stopped within 100 ms of its start, it has no audio yet and stop throws. */
    @Implements(MediaRecorder::class)
    class DeviceRecorder : ShadowMediaRecorder() {
        /**
         * Uptime in milliseconds at the last start, or -1 before any start.
         */
        private var startedAt = -1L

        @Implementation
        override fun start() = super.start().also { startedAt = SystemClock.uptimeMillis() }

        @Implementation
        override fun stop() = if (SystemClock.uptimeMillis() - startedAt < 100) throw RuntimeException("stop failed.") else super.stop()
    }

    /** The task hub (which sets the target and loads the lesson), then its 字词 task. */
    private fun lists(openId: String, firstWord: Boolean = false): CharacterAndWordActivity {
        // These values must be stored before TaskActivity starts, because the hub loads the lesson
        // it shows from them.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).apply {
            putString("openId", openId); putString("superOrder", "1"); putString("order", "1")
            putBoolean("isFirstWord", firstWord)
        }
        val task = RobotHost.start(TaskActivity::class.java)
        // Tapping before the course name reads 第1册 第1课 would open the lists before the hub has
        // loaded the lesson; the assert fails if the name never appears.
        assertTrue(waitFor { text(task, R.id.tvCourseName).startsWith("第1册 第1课") })
        task.findViewById<View>(R.id.ivReviewWord).performClick()
        return RobotHost.follow(task) as CharacterAndWordActivity
    }

    /**
     * Skips the first three visible texts of the screen; the assertions compare only what follows
     * them.
     */
    private fun texts(a: Activity) = RobotHost.visibleTexts(a).drop(3)

    /** What the back end has recorded for the lesson. */
    private fun record(openId: String) = runBlocking { DataBusUtils.getLearnRecordFromNet(openId, 1, 1) }

    /** Waits for [actual] to become [expected]. */
    private fun <T> settles(expected: T, actual: () -> T) {
        // The Boolean from waitFor is ignored here. The assertEquals below then reports the last
        // value seen against the expected one, which gives a readable failure instead of a bare
        // false.
        waitFor { actual() == expected }
        assertEquals(expected, actual())
    }

    /**
     * Bitmap.createBitmap rejects a width or height of zero, which a view that has not been laid
     * out has, so each side is at least 1. Drawing the view into this canvas lets
     * ShadowLegacyCanvas record its text and path calls.
     */
    private fun canvasOf(v: View) = Canvas(Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)).also { v.draw(it) }

    private fun drawnText(v: View): String {
        val c = Shadow.extract<ShadowLegacyCanvas>(canvasOf(v))
        // Joins every recorded drawText call in order with single spaces; a word pair's pinyin and
        // character rows come out as "nǐ 你 hǎo 好".
        return (0 until c.textHistoryCount).joinToString(" ") { c.getDrawnTextEvent(it).text.toString() }
    }

    /** As RobotHost.follow, letting [created] see the screen just after its onCreate; then its window is shown. */
    private fun <T : Activity> follow(from: Activity, created: (T) -> Unit): T {
        // Waits until the from activity has started something, then takes that intent, so the new
        // activity is built from exactly what the app sent.
        assertTrue(waitFor { shadowOf(from).peekNextStartedActivity() != null })
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).create()
        // Only create has run at this point, so created can attach listeners, such as one on
        // exoPlayer, before start, resume and visible follow.
        created(c.get())
        // Robolectric leaves app windows hidden, so animations would never run
        return c.start().postCreate(null).resume().visible().get().also { (it.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true) }
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones,
     * and throws if there is no field named mediaPlayer. The field value itself may be null.
     */
    private fun mediaPlayer(a: Any) = a.javaClass.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(a) as MediaPlayer?

    /** The 录音 dialog's only view, tapped to stop recording. */
    private fun recordingDialog() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        .findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0)

    /** The child taps 录音 and stops at once, before any audio, then records again and speaks for a while. */
    private fun recordTwice(screen: Activity, records: Map<String, *>) {
        // The first tap opens the recording dialog, and tapping its view at once stops inside
        // DeviceRecorder's 100 ms window, so that stop throws. The empty map shows that nothing
        // was recorded.
        screen.findViewById<View>(R.id.ivRecord).performClick()
        recordingDialog().performClick()
        assertTrue(records.isEmpty())
        screen.findViewById<View>(R.id.ivRecord).performClick()
        // The second tap must have opened a dialog that is showing again before the test waits.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // 300 ms is past the 100 ms limit, so the stop that follows succeeds and the recording is
        // kept.
        RobotHost.idle(300)
        recordingDialog().performClick()
    }

    @Test
    fun tabsShowCharactersAndWordsWithHeardAgainstTheTargetAndTheIntroOnlyTheFirstTime() {
        runBlocking { // heard before, as the detail screens record it
            // Four hearings of 你 against a target of 3 should show as 3/3. The one hearing of 我们
            // should show as 1/3 on the words tab.
            repeat(4) { DataBusUtils.updateLearnRecord("words-1", superOrder = 1, order = 1, module = "字", content = "你", learnType = "听") }
            DataBusUtils.updateLearnRecord("words-1", superOrder = 1, order = 1, module = "词", content = "我们", learnType = "听")
        }
        val lists = lists("words-1", firstWord = true)
        val intro = mediaPlayer(lists)!!
        // With isFirstWord set, the lists screen must be playing the word-module intro as soon as
        // it opens.
        assertTrue(intro.isPlaying && shadowOf(intro).sourceResId == R.raw.introduce_word_module_cn)
        // the target (3 hearings) comes from the task hub; the count is capped at it
        settles(listOf("你好(Hello)", "nǐ", "你", "3/3", "hǎo", "好", "0/3", "wǒ", "我", "0/3")) { texts(lists) }
        lists.findViewById<View>(R.id.rbWord).performClick()
        settles(listOf("你好(Hello)", "nǐ", "你", "hǎo", "好", "0/3", "wǒ", "我", "men", "们", "1/3")) { texts(lists) }
        // the first tap on an item ends the intro
        lists.findViewById<ViewGroup>(R.id.flPhrases).getChildAt(0).performClick()
        assertTrue(RobotHost.follow(lists) is PhraseActivity)
        // A second lists screen, started directly, has no media player, so the intro does not play
        // again.
        assertEquals(null, mediaPlayer(RobotHost.start(CharacterAndWordActivity::class.java)))
    }

    @Test
    fun tabsWithoutTheLessonLoadedStayEmpty() {
        // Only the openId is stored; the hub is never opened, so no lesson is loaded. After 500 ms
        // on the words tab nothing shows beyond the three skipped texts.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).putString("openId", "words-5")
        val lists = RobotHost.start(CharacterAndWordActivity::class.java)
        lists.findViewById<View>(R.id.rbWord).performClick()
        RobotHost.idle(500)
        assertEquals(emptyList<String>(), texts(lists))
    }

    @Test
    @Config(shadows = [DeviceRecorder::class])
    fun characterDetailPlaysTheDemoThriceAndRecordsStrokeOrderListeningAndSpeaking() {
        val lists = lists("words-2")
        // Waits for the three character rows and then opens the first one, 你.
        assertTrue(waitFor { lists.findViewById<RecyclerView>(R.id.rvWords).childCount == 3 })
        lists.findViewById<RecyclerView>(R.id.rvWords).getChildAt(0).performClick()
        // Counts how often exoPlayer reaches STATE_ENDED; each finished playback adds one.
        var ended = 0
        val word = follow<WordActivity>(lists) {
            it.exoPlayer.addListener(object : Player.EventListener {
                override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ended++ }
            })
        }
        assertEquals(listOf("nǐ", "你"), RobotHost.visibleTexts(word).take(2))
        // The phrases row draws each phrase containing 你 as pinyin and character pairs, each
        // phrase closed by ";".
        assertEquals("nǐ 你 hǎo 好   ; nǐ 你 men 们   ;", drawnText(word.findViewById(R.id.pinYinTvPhrases)))
        // Three ends with the player back at idle means the demo played three times and then
        // stopped.
        assertTrue(waitFor { ended == 3 && word.exoPlayer.playbackState == Player.STATE_IDLE })
        val gif = word.findViewById<ImageView>(R.id.givOrder)
        assertEquals(View.VISIBLE, gif.visibility)
        // shown from the second play's end, its frames held 2 s each; restarted on the third, it is back
        // on its first frame once the second has come, where it would otherwise hold the second
        RobotHost.idle(2500)
        assertEquals(0, (gif.drawable as GifDrawable).frameIndex)
        word.findViewById<View>(R.id.rbStrokeOrder).performClick()
        // Tapping the stroke-order tab plays once more, so ended becomes 4.
        assertTrue(waitFor { ended == 4 })
        word.findViewById<View>(R.id.ivVoice).performClick()
        // The voice button plays the sound for a fifth end.
        assertTrue(waitFor { ended == 5 })
        recordTwice(word, DataBusUtils.getWordRecordMap())
        val file = File(DataBusUtils.getWordRecordMap()["你"]!!.userVoiceUrl)
        // The recording is saved in the app's external files folder, named after the character.
        assertEquals(File(word.getExternalFilesDir(null), "你.mp3"), file)
        assertTrue(file.exists())
        assertEquals(file.path, word.exoPlayer.currentMediaItem!!.playbackProperties!!.uri.path) // played back
        // Read back from the record, 你 is the only word. It has one stroke-order count, one
        // hearing and one speaking count, and no writing.
        settles(listOf("你", 1, 1, 1, 0)) { record("words-2")!!.words.single().let { listOf(it.word, it.BiShunCount, it.hearCount, it.TalkCount, it.WriteCount) } }
    }

    @Test
    @Config(shadows = [DeviceRecorder::class])
    fun wordDetailShowsItsCharactersSentenceAndPictureAndRecordsEachStep() {
        val lists = lists("words-3")
        lists.findViewById<View>(R.id.rbWord).performClick()
        // Waits for the two phrase items on the words tab before opening the first one, 你好.
        assertTrue(waitFor { lists.findViewById<ViewGroup>(R.id.flPhrases)?.childCount == 2 })
        lists.findViewById<ViewGroup>(R.id.flPhrases).getChildAt(0).performClick()
        val phrase = RobotHost.follow(lists) as PhraseActivity
        // A phrase of two characters shows the two-slot layout.
        assertEquals(View.VISIBLE, phrase.findViewById<View>(R.id.layout_phrase_2_words).visibility)
        assertEquals(listOf("nǐ", "你", "hǎo", "好"), RobotHost.visibleTexts(phrase).take(4))
        assertEquals("lǎo 老 shī 师 nǐ 你 hǎo 好", drawnText(phrase.findViewById(R.id.pinYinTvSentences)))
        phrase.findViewById<View>(R.id.rbImage).performClick()
        assertEquals(View.VISIBLE, phrase.findViewById<View>(R.id.ivPicture).visibility)
        // The picture tab hides the sentence with INVISIBLE, which keeps its space in the layout.
        assertEquals(View.INVISIBLE, phrase.findViewById<View>(R.id.pinYinTvSentences).visibility)
        // The picture is loaded asynchronously, so the test waits until it is set as a
        // BitmapDrawable.
        assertTrue(waitFor { phrase.findViewById<ImageView>(R.id.ivPicture).drawable is android.graphics.drawable.BitmapDrawable })
        phrase.findViewById<View>(R.id.rbExampleSentence).performClick()
        assertEquals(View.VISIBLE, phrase.findViewById<View>(R.id.pinYinTvSentences).visibility)
        phrase.findViewById<View>(R.id.ivVoice).performClick()
        RobotHost.idle(1000) // heard to the end
        recordTwice(phrase, DataBusUtils.getPhraseRecordMap())
        val file = File(DataBusUtils.getPhraseRecordMap()["你好"]!!.userVoiceUrl)
        assertEquals(File(phrase.getExternalFilesDir(null), "你好.mp3"), file)
        assertTrue(file.exists())
        // The player's data source equals the recorded file, which shows that the file was handed
        // to the player.
        assertEquals(DataSource.toDataSource(file.path), shadowOf(mediaPlayer(phrase)).dataSource) // played back
        // The single phrase record counts one each of example sentence, picture, hearing and
        // speaking.
        settles(listOf("你好", 1, 1, 1, 1)) { record("words-3")!!.phrases.single().let { listOf(it.phrase, it.LiJuCount, it.ImgCount, it.hearCount, it.TalkCount) } }
    }

    @Test
    fun longerWordsUseTheThreeAndFourSlotLayouts() {
        // Each PhraseActivity here is started directly with a built phrase in its intent, so no
        // lesson loading is involved.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).putString("openId", "words-6")
        for ((text, slots) in listOf("不客气|bú kè qi" to R.id.layout_phrase_3_words, "好好学习|hǎo hǎo xué xí" to R.id.layout_phrase_4_words)) {
            // Each entry is "characters|pinyin", giving one WordBase per character with the
            // syllable at the same index. For example, 不客气 gives 不/bú, 客/kè and 气/qi.
            val (chars, pinyin) = text.split("|")
            val words = chars.mapIndexed { i, c -> WordBase("$c", pinyin.split(" ")[i]) }
            val intent = Intent(RuntimeEnvironment.getApplication(), PhraseActivity::class.java)
                .putExtra("phrase", OnePhrase(PhraseBase(words, ""), PhraseSentences(words, ""), "", ""))
            val phrase = RobotHost.start(PhraseActivity::class.java, intent)
            assertEquals(View.VISIBLE, phrase.findViewById<View>(slots).visibility)
            // The first 2n visible texts alternate pinyin and character. For three characters that
            // is bú, 不, kè, 客, qi, 气.
            assertEquals(words.flatMap { listOf(it.phonetic, it.name) }, RobotHost.visibleTexts(phrase).take(words.size * 2))
        }
    }

    @Test
    fun writingDrawsClearsAndOnConfirmRecordsAndShowsTheStrokeOrder() {
        val lists = lists("words-4")
        assertTrue(waitFor { lists.findViewById<RecyclerView>(R.id.rvWords).childCount == 3 })
        lists.findViewById<RecyclerView>(R.id.rvWords).getChildAt(0).performClick()
        val word = RobotHost.follow(lists) as WordActivity
        word.findViewById<View>(R.id.rbWrite).performClick()
        val write = RobotHost.follow(word) as WriteActivity
        assertEquals("nǐ", text(write, R.id.tvPinYin))
        val pad = write.findViewById<View>(R.id.writeView)
        // Builds an event with down time and event time 0 and no meta state. Dispatching it
        // through the view runs its touch handling as a real finger would.
        fun touch(action: Int, x: Float, y: Float) = pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // One down, move and up gesture is expected to leave exactly one path drawn with paint.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f); touch(MotionEvent.ACTION_MOVE, 40f, 60f); touch(MotionEvent.ACTION_UP, 80f, 90f)
        assertEquals(1, Shadow.extract<ShadowLegacyCanvas>(canvasOf(pad)).pathPaintHistoryCount)
        write.findViewById<View>(R.id.ivRewrite).performClick()
        // After the rewrite tap, the pad draws no path.
        assertEquals(0, Shadow.extract<ShadowLegacyCanvas>(canvasOf(pad)).pathPaintHistoryCount)
        write.findViewById<View>(R.id.ivDetermine).performClick()
        // Confirming shows the stroke-order GIF, and the record then gains one writing for the
        // character.
        assertTrue(waitFor { write.findViewById<ImageView>(R.id.ivGif).drawable is GifDrawable })
        settles(1) { record("words-4")?.words?.single()?.WriteCount }
        write.findViewById<View>(R.id.ivReturnWords).performClick()
        // The return button leads back to the character and word lists.
        assertTrue(RobotHost.follow(write) is CharacterAndWordActivity)
    }
}
