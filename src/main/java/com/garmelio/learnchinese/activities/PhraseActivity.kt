/*
 * Shows one phrase passed in the intent: its characters with pinyin in a layout with 2, 3 or 4
 * slots, an example sentence and a picture. It plays the reference audio and lets the learner
 * record and replay their own attempt. initData must run before initView, because it fills the
 * pinyin and Chinese lists, content, picUrl and phraseWords that the view code reads, and it
 * starts the reference audio at once. Switching to the sentence or the picture, finishing a
 * listen, and finishing a recording each post a learn record from a coroutine on the main
 * dispatcher. That coroutine is tied to dataJob, which onDestroy cancels while it also releases
 * the player and the recorder.
 */
package com.garmelio.learnchinese.activities

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.OnePhrase
import com.garmelio.learnchinese.entities.WordBase
import com.garmelio.learnchinese.entities.WordPhraseRecord
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.garmelio.learnchinese.views.PinYinTextView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PhraseActivity : BaseActivity(), View.OnClickListener {

    private lateinit var onePhrase: OnePhrase
    private lateinit var picUrl: String
    private lateinit var phraseName: String
    private lateinit var englishPhrase: String
    private var phraseWords: List<WordBase>? = null

    private var explanation: String? = null

    /**
     * Both default to 1 and are replaced in initData by stored strings parsed with
     * Integer.parseInt, so a stored value that is not a number throws there.
     */
    private var superOrder = 1
    private var order = 1
    private lateinit var openId: String
    private var mediaRecorder: MediaRecorder? = null

    /**
     * True means the next ivRecord tap starts a recording; false means it replays audioFile, the
     * last recording.
     */
    private var isRecord = true
    private lateinit var audioFile: File
    /**
     * The concatenated names of all phrase words, built in initData and sent as the content of
     * every learn record.
     */
    private lateinit var content: String

    /**
     * Parent job of every learn-record coroutine, so cancelling it in onDestroy stops any update
     * still pending.
     */
    private val dataJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)

    override fun getLayoutId(): Int {
        return R.layout.activity_phrase
    }

    /**
     * One player serves both the reference voice and the user's recording; playVoice resets it, so
     * a new clip cuts off the one playing.
     */
    private val mediaPlayer = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getToolbar()
            .setNavigationIcon(R.drawable.bg_exercise_back)
            .setBackgroundResource(R.drawable.bg_exercise_title)
        initData()
        initView()
    }

    private fun initView() {
        showPhraseWords()
        findViewById<PinYinTextView>(R.id.pinYinTvSentences)
            .setPinYinAndChineseList(pinYinList, chineseList)

        Glide.with(this)
            .load(picUrl)
            .placeholder(R.drawable.loading)
            .error(R.drawable.load_pic_error)
            .into(findViewById<ImageView>(R.id.ivPicture))

        findViewById<RadioButton>(R.id.rbExampleSentence).setOnClickListener(this)
        findViewById<RadioButton>(R.id.rbImage).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivVoice).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivRecord).setOnClickListener(this)
    }
    //展示短语的单个字
    private fun showPhraseWords() {
        val layout: View
        // Picks the layout by word count: 4 or more words use the four-slot layout, exactly 3 the
        // three-slot one, and anything else the two-slot one, including null. With 5 words only
        // the first four are shown.
        if ((phraseWords?.size ?: 0) >= 4) {
            findViewById<View>(R.id.layout_phrase_2_words).visibility =
                View.GONE
            findViewById<View>(R.id.layout_phrase_3_words).visibility =
                View.GONE
            findViewById<View>(R.id.layout_phrase_4_words).visibility =
                View.VISIBLE
            layout = findViewById(R.id.layout_phrase_4_words)
        } else if ((phraseWords?.size ?: 0) == 3) {
            findViewById<View>(R.id.layout_phrase_2_words).visibility =
                View.GONE
            findViewById<View>(R.id.layout_phrase_3_words).visibility =
                View.VISIBLE
            findViewById<View>(R.id.layout_phrase_4_words).visibility =
                View.GONE
            layout = findViewById(R.id.layout_phrase_3_words)
        } else {
            findViewById<View>(R.id.layout_phrase_2_words).visibility =
                View.VISIBLE
            findViewById<View>(R.id.layout_phrase_3_words).visibility =
                View.GONE
            findViewById<View>(R.id.layout_phrase_4_words).visibility =
                View.GONE
            layout = findViewById(R.id.layout_phrase_2_words)
        }
        val sb = StringBuilder()
        phraseWords?.get(0)?.let {
            layout.findViewById<TextView>(R.id.tvPinYin1).text = it.phonetic
            layout.findViewById<TextView>(R.id.tvCh1).text = it.name
            sb.append(it.name)
        }
        // Each later slot is filled only when the list is long enough. For example, 3 words fill
        // slots 1 to 3 of the three-slot layout.
        if ((phraseWords?.size ?: 0) > 1) {
            phraseWords?.get(1)?.let {
                layout.findViewById<TextView>(R.id.tvPinYin2).text = it.phonetic
                layout.findViewById<TextView>(R.id.tvCh2).text = it.name
                sb.append(it.name)
            }
        }
        if ((phraseWords?.size ?: 0) > 2) {
            phraseWords?.get(2)?.let {
                layout.findViewById<TextView>(R.id.tvPinYin3).text = it.phonetic
                layout.findViewById<TextView>(R.id.tvCh3).text = it.name
                sb.append(it.name)
            }
        }
        if ((phraseWords?.size ?: 0) > 3) {
            phraseWords?.get(3)?.let {
                layout.findViewById<TextView>(R.id.tvPinYin4).text = it.phonetic
                layout.findViewById<TextView>(R.id.tvCh4).text = it.name
                sb.append(it.name)
            }
        }
        // phraseName holds only the displayed characters, at most four. It names the recording
        // file and keys the phrase record.
        phraseName = sb.toString()
    }

    /**
     * Filled in step by initData, one entry per sentence word, so the same index gives a word's
     * pinyin and its characters; a null name becomes an empty string to keep the two lists the
     * same length.
     */
    private val pinYinList = ArrayList<String>()
    private val chineseList = ArrayList<String>()

    private fun initData() {
        // Needs a Parcelable "phrase" extra; the !! operators throw if the extras or the phrase
        // are absent.
        onePhrase = intent.extras!!.getParcelable("phrase")!!
        phraseWords = onePhrase.base?.words
        englishPhrase = onePhrase.base?.english ?: ""
        SPUtils.getInstance(applicationContext).apply {
            openId = getString("openId")
            superOrder = Integer.parseInt(getString("superOrder", "1"))
            order = Integer.parseInt(getString("order", "1"))
        }

        val sb = StringBuilder()
        phraseWords?.forEach { word ->
            sb.append(word.name)
        }

        content = sb.toString()

        onePhrase.sentences.words?.forEach {
            pinYinList.add(it.phonetic)
            chineseList.add(it.name ?: "")
        }
        picUrl = onePhrase.picUrl
        // Playback starts during onCreate without a completion listener, so this first playback
        // posts no learn record.
        playVoice(onePhrase.voiceUrl)
    }

    /**
     * reset returns the player to idle so that setDataSource can be called again. prepareAsync
     * loads in the background and the prepared listener starts playback. Passing no listener
     * clears any earlier one, so only playback started from ivVoice posts "听". Errors are printed
     * and playback is skipped.
     */
    private fun playVoice(voiceUrl: String, listener: MediaPlayer.OnCompletionListener? = null) {
        mediaPlayer.reset()
        try {
            mediaPlayer.apply {
                setDataSource(voiceUrl)
                prepareAsync()
                setOnPreparedListener {
                    start()
                }
                setOnCompletionListener(listener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startRecordMedia() {
        try {
            // The file sits in the app's external files directory and is named after phraseName,
            // so recording the same phrase again overwrites the previous attempt.
            audioFile = File(applicationContext.getExternalFilesDir(null)?.absolutePath + "/" + phraseName + ".mp3")
            if (!audioFile.exists()) {
                audioFile.createNewFile()
            }
            // Setup follows MediaRecorder's required order: source, then format, then encoder,
            // then output file, before prepare and start.
            mediaRecorder = MediaRecorder().also {
                it.setAudioSource(MediaRecorder.AudioSource.MIC)
                it.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
                it.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
                it.setOutputFile(audioFile.absolutePath)
            }
            mediaRecorder?.prepare()
            mediaRecorder?.start()
            showRecorderDialog()
        } catch (e: Exception) {
            e.printStackTrace()
            // Releasing the recorder and nulling it makes onClick keep isRecord true, so the next
            // tap retries the recording.
            mediaRecorder?.release()
            mediaRecorder = null
        }
    }

    /**
     * A dialog that cannot be cancelled and whose whole view is the stop button, so recording goes
     * on until the user taps it.
     */
    private fun showRecorderDialog() {
        try {
            val builder = AlertDialog.Builder(this)
            val dialogView = View.inflate(this, R.layout.dialog_record, null)
            builder.setView(dialogView)
            builder.setCancelable(false)
            val dialog = builder.create().apply {
                dialogView.setOnClickListener {
                    // stop comes before release, so the file is finalized before it is registered
                    // and played back. It throws when no audio has arrived yet: nothing was
                    // recorded or counted, and the next tap records again.
                    try {
                        mediaRecorder?.stop()
                    } catch (e: RuntimeException) {
                        mediaRecorder?.release()
                        isRecord = true
                        dismiss()
                        return@setOnClickListener
                    }
                    // A learn record is posted only after a successful stop.
                    updateLearnRecord("说")
                    mediaRecorder?.release()
                    DataBusUtils.addPhraseRecord(
                        phraseName,
                        WordPhraseRecord(phraseName, onePhrase.voiceUrl, audioFile.absolutePath)
                    )
                    dismiss()
                    // Replays the fresh recording at once so the learner hears their attempt.
                    playVoice(audioFile.absolutePath)
                }
            }
            // A transparent window background lets only the inflated record layout show.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //例句
            R.id.rbExampleSentence -> {
                // Shows the sentence and its background and hides the picture. INVISIBLE rather
                // than GONE keeps the space, so the layout does not shift when the user toggles.
                updateLearnRecord("例句")
                findViewById<ImageView>(R.id.ivBg).visibility =
                    View.VISIBLE
                findViewById<PinYinTextView>(R.id.pinYinTvSentences).visibility =
                    View.VISIBLE
                findViewById<ImageView>(R.id.ivPicture).visibility =
                    View.INVISIBLE
            }

            //图片
            R.id.rbImage -> {
                updateLearnRecord("图片")
                findViewById<ImageView>(R.id.ivPicture).visibility =
                    View.VISIBLE
                findViewById<ImageView>(R.id.ivBg).visibility =
                    View.INVISIBLE
                findViewById<PinYinTextView>(R.id.pinYinTvSentences).visibility =
                    View.INVISIBLE
            }

            //语音
            R.id.ivVoice -> {
                // "听" is posted only when playback completes. A later playVoice call replaces the
                // listener, so a listen cut off partway is not counted.
                playVoice(onePhrase.voiceUrl, MediaPlayer.OnCompletionListener {
                    updateLearnRecord("听")
                })
            }

            R.id.ivRecord -> {
                // isRecord flips on every tap, except when startRecordMedia failed and left no
                // recorder: then the next tap tries to record again.
                if (isRecord) {
                    startRecordMedia()
                } else {
                    playVoice(audioFile.absolutePath)
                }
                // Worked case: the first tap starts recording with a recorder created, so isRecord
                // becomes false; the second tap replays the file and flips it back to true.
                isRecord = !isRecord || mediaRecorder == null
            }
        }
    }

    /**
     * Each call launches its own coroutine on the main dispatcher, so quick taps run several
     * updates, each wrapped in its own showLoading and hideLoading pair.
     */
    private fun updateLearnRecord(learnType: String) {
        coroutineScope.launch {
            showLoading()
            DataBusUtils.updateLearnRecord(
                openId,
                superOrder = superOrder,
                order = order,
                module = "词",
                content = content,
                learnType = learnType
            )
            hideLoading()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only pauses; nothing resumes playback when the activity returns.
        mediaPlayer.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player and recorder are released and pending learn-record coroutines are cancelled;
        // after this, neither media object can be used.
        mediaPlayer.release()
        mediaRecorder?.release()
        dataJob.cancel()
    }
}
