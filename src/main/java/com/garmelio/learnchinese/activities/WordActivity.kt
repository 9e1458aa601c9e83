/*
 * Shows one Chinese character lesson (its pinyin, the character, the phrases it appears in and a
 * stroke-order image loaded by Glide) and lets the learner listen, replay the strokes, open a
 * writing screen or record their own voice. One ExoPlayer plays both the lesson audio and the
 * learner's recordings. playVoiceExo swaps in a fresh listener for each playback, so only the
 * latest playback's ready and ended callbacks run. On opening, the voice plays three times in a
 * chain, and the third run starts the stroke-order GIF. Finished listen, stroke-order and speak
 * actions are reported through DataBusUtils on a main-thread coroutine scope, which onDestroy
 * cancels along with the player, recorder and animator.
 */
package com.garmelio.learnchinese.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.OneWord
import com.garmelio.learnchinese.entities.WordPhraseRecord
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.garmelio.learnchinese.views.PinYinTextView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WordActivity : BaseActivity(), View.OnClickListener {

    companion object {
        const val TAG = "WordActivity"
    }

    /**
     * Built in initPlayer, stopped before every new playback and in onPause, and released in
     * onDestroy.
     */
    lateinit var exoPlayer: SimpleExoPlayer

    private var mediaRecorder: MediaRecorder? = null
    /**
     * Points to the external files directory plus wordName plus ".mp3", so each word keeps one
     * recording, which the next recording of the same word overwrites.
     */
    private lateinit var audioFile: File
    private lateinit var mediaSource: ProgressiveMediaSource
    private lateinit var mediaSourceFactory: ProgressiveMediaSource.Factory
    //当前播放所用的监听，新播放开始前移除
    private var playerListener: Player.EventListener? = null
    /**
     * Taken from givOrder just before showGif runs, so it holds whatever Glide has set by then,
     * which may still be the placeholder.
     */
    var strokeOrderDrawable: Drawable? = null
    private var valueAnimator: ValueAnimator? = null

    lateinit var oneWord: OneWord

    private var wordName = ""
    /**
     * superOrder and order are stored as strings in SPUtils and fall back to 1. They are forwarded
     * to WriteActivity and to every learn-record update.
     */
    private var superOrder = 1
    private var order = 1
    private lateinit var openId: String
    /**
     * When true, the next tap on ivRecord records; when false, it plays back the saved file.
     */
    private var isRecord = true

    /**
     * The two lists are filled in step and always have the same length. Each phrase adds one entry
     * per word, then a " " and ";" pair as a separator. For example, two phrases of two words each
     * give six entries in each list.
     */
    private val pinYinList = ArrayList<String>()
    private val chineseList = ArrayList<String>()

    private lateinit var content: String
    /**
     * Parent job of coroutineScope, so cancelling it in onDestroy stops any pending learn-record
     * update.
     */
    private val dataJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)

    override fun getLayoutId(): Int {
        return R.layout.activity_word
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getToolbar().setNavigationIcon(R.drawable.bg_exercise_back).setBackgroundResource(R.drawable.bg_exercise_title)
        // initPlayer must run before initData, because initData starts playback and needs
        // exoPlayer and mediaSourceFactory to exist.
        initPlayer()
        initData()
        initView()
    }

    private fun initPlayer() {
        exoPlayer = SimpleExoPlayer.Builder(this).build()
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this, "audio/mpeg")
        mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
    }

    private fun initData() {
        // The activity needs extras holding a "word" parcelable. Without them, these non-null
        // assertions throw.
        println("extras:" + intent.extras!!)
        println("进入字词界面")
        oneWord = intent.extras!!.getParcelable("word")!!
        val spUtils = SPUtils.getInstance(applicationContext)
        openId = spUtils.getString("openId")
        // Integer.parseInt throws NumberFormatException if a non-numeric string was stored.
        superOrder = Integer.parseInt(spUtils.getString("superOrder", "1"))
        order = Integer.parseInt(spUtils.getString("order", "1"))
        content = oneWord.base.name ?: ""
        println("content:$content")
        println("phrases" + oneWord.phrases)
        // A phrase whose words list is null adds nothing, not even a separator.
        oneWord.phrases?.forEach { phrase ->
            phrase.words?.let { words ->
                words.forEach { word ->
                    pinYinList.add(word.phonetic)
                    chineseList.add(word.name ?: "")
                }
                pinYinList.add(" ")
                chineseList.add(";")
            }
        }

        println("获取到voiceUrl：${oneWord.voiceUrl}")
        // Each nested call starts in the previous playback's onEnded, so the voice plays three
        // times in a row. Only the last run starts the GIF when the audio is ready and stops the
        // player when it ends.
        playVoiceExo(oneWord.voiceUrl, { }, {
            playVoiceExo(oneWord.voiceUrl, { }, {
                //用动画显示笔顺
                findViewById<ImageView>(R.id.givOrder).visibility = View.VISIBLE
                // Read only after two playbacks, giving Glide time to replace the placeholder with
                // the GIF.
                strokeOrderDrawable = findViewById<ImageView>(R.id.givOrder).drawable
                playVoiceExo(oneWord.voiceUrl, { showGif() }, {
                    //结束笔顺显示，停止音频播放
                    exoPlayer.stop()
                })
            })
        })
    }

    /**
     * 按音频时长逐个显示拼音拼读
     */
    private fun pinYinSpellAnimation() {
        val spells = oneWord.spells
        println("spells:$spells")
        val duration = exoPlayer.duration
        valueAnimator = ValueAnimator.ofInt(spells.size)
        with(valueAnimator) {
            this?.duration = duration
            this?.interpolator = LinearInterpolator()
            this?.addUpdateListener { animation ->
                val value = animation.animatedValue as Int
                val length = spells.size
                if (value in 0 until length) {
                    val sb = StringBuilder()
                    for (i in 0..value) {
                        sb.append(spells[i])
                        findViewById<TextView>(R.id.tvPinYinSpell).text = sb
                    }
                }
            }

            this?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    findViewById<TextView>(R.id.tvPinYinSpell).visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) {

                }
            })
        }
        valueAnimator?.start()
    }

    /**
     * 播放笔顺动画
     */
    fun showGif() {
        // Any other drawable, such as the loading placeholder or the error image, makes this a
        // no-op.
        val gifDrawable = strokeOrderDrawable as? GifDrawable ?: return
        if (gifDrawable.isRunning) {
            gifDrawable.stop()
        }
        // Stopping first and then starting from the first frame makes every call replay the
        // strokes from the beginning.
        gifDrawable.startFromFirstFrame()
    }

    /**
     * 使用ExoPlayer播放
     */
    fun playVoiceExo(voiceUrl: String, onReady: () -> Unit = {}, onEnded: () -> Unit = {}) {
        // Stopping moves the player to idle rather than ended, so the old listener's onEnded does
        // not fire for the interrupted playback.
        exoPlayer.stop()
        try {
            mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(voiceUrl))
            exoPlayer.prepare(mediaSource)
            exoPlayer.playWhenReady = true

            // Removing the previous listener stops earlier callbacks, for example an older chain
            // step, from firing for this new source.
            playerListener?.let { exoPlayer.removeListener(it) }
            val listener = object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            // STATE_READY can be reported more than once, for example after
                            // buffering, so onReady may run more than once per playback.
                            // showGif tolerates this because it restarts from the first frame.
                            onReady()
                        }
                        Player.STATE_ENDED -> {
                            onEnded()
                        }
                    }
                }
            }
            playerListener = listener
            exoPlayer.addListener(listener)
        } catch (e: Exception) {
            // If preparing fails, no listener is attached, so neither callback runs and any chain
            // waiting on onEnded stops here.
            e.printStackTrace()
        }
    }

    private fun initView() {
        wordName = oneWord.base.name ?: ""
        findViewById<TextView>(R.id.tvPinYin).text = oneWord.base.phonetic
        findViewById<TextView>(R.id.tvChinese).text = wordName
        // The list contents come from initData, which runs before this method.
        findViewById<PinYinTextView>(R.id.pinYinTvPhrases).setPinYinAndChineseList(pinYinList, chineseList)
        // Glide loads the image asynchronously, so givOrder shows the loading placeholder until
        // the GIF arrives.
        Glide.with(this).load(oneWord.gifUrl).placeholder(R.drawable.loading)
            .error(R.drawable.load_pic_error)
            .into(findViewById(R.id.givOrder))
        findViewById<RadioButton>(R.id.rbStrokeOrder).setOnClickListener(this)
        findViewById<RadioButton>(R.id.rbWrite).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivVoice).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivRecord).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // These ids come from the com.garmelio.mlearnchinese R class, while the listeners
            // are set using com.garmelio.learnchinese R. A branch matches only if both resolve
            // to the same id value.
            com.garmelio.mlearnchinese.R.id.rbStrokeOrder -> {
                findViewById<ImageView>(R.id.ivBgMakingWords).visibility = View.INVISIBLE
                findViewById<PinYinTextView>(R.id.pinYinTvPhrases).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.givOrder).visibility = View.VISIBLE
                // The drawable is read again on each tap, because the GIF may have finished
                // loading since it was last read.
                strokeOrderDrawable = findViewById<ImageView>(R.id.givOrder).drawable

                // The stroke-order record is sent only when the audio reaches its end, not when
                // the learner taps.
                playVoiceExo(oneWord.voiceUrl, { showGif() }, {
                    //更新学习记录
                    updateLearnRecord("笔顺")
                })
            }
            com.garmelio.mlearnchinese.R.id.rbWrite -> {
                // Stopped so the audio does not keep playing behind the writing screen.
                exoPlayer.stop()
                jumpToWrite()
            }
            com.garmelio.mlearnchinese.R.id.ivVoice -> {
                playVoiceExo(oneWord.voiceUrl, {}, {
                    updateLearnRecord("听")
                })
            }
            com.garmelio.mlearnchinese.R.id.ivRecord -> {
                if (isRecord) {
                    startRecordMedia()
                } else {
                    playVoiceExo(audioFile.absolutePath)
                }
                // The flag flips on every tap: the first tap starts recording and the second plays
                // the saved file. The order matters because audioFile is lateinit and is only
                // assigned by startRecordMedia. A failed start leaves no recorder, and the next tap
                // records again.
                isRecord = !isRecord || mediaRecorder == null
            }
        }
    }

    private fun jumpToWrite() {

        // WriteActivity receives the lesson data through these Bundle keys, with superOrder and
        // order as ints.
        val intent = Intent(this@WordActivity, WriteActivity::class.java)
        val bundle = Bundle()
        bundle.putString("gifUrl", oneWord.gifUrl)
        bundle.putString("phonetic", oneWord.base.phonetic)
        bundle.putString("openId", openId)
        bundle.putInt("superOrder", superOrder)
        bundle.putInt("order", order)
        bundle.putString("content", content)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun updateLearnRecord(learnType: String) {
        // Runs on the main thread, with the loading indicator shown around the DataBusUtils call.
        coroutineScope.launch {
            showLoading()
            DataBusUtils.updateLearnRecord(
                openId,
                null,
                superOrder,
                order,
                "字",
                0,
                content,
                learnType
            )
            hideLoading()
        }
    }

    private fun startRecordMedia() {
        try {
            // For a wordName of "好", the file is "<external files dir>/好.mp3". An empty file is
            // created first if none exists.
            audioFile = File(
                applicationContext.getExternalFilesDir(null)?.absolutePath.toString() + '/' + wordName + ".mp3"
            )
            if (!audioFile.exists()) {
                audioFile.createNewFile()
            }
            // A new recorder is created for every recording.
            mediaRecorder = MediaRecorder()

            // MediaRecorder needs these steps in this order: source, format, encoder, output file,
            // prepare, start.
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            //设置输出格式
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)

            //设置编码
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)

            //输出文件
            mediaRecorder?.setOutputFile(audioFile.absolutePath)

            mediaRecorder?.prepare()
            mediaRecorder?.start()

            //展示录音框
            showRecorderDialog()
        } catch (e: Exception) {
            e.printStackTrace()
            mediaRecorder?.release()
            mediaRecorder = null
        }

    }

    //展示录音框
    private fun showRecorderDialog() {
        try {
            val builder = AlertDialog.Builder(this)
            val view =
                View.inflate(this, R.layout.dialog_record, null)
            builder.setView(view)
            // Not cancelable, so recording ends only when the learner taps the dialog's view.
            builder.setCancelable(false)
            val dialog: AlertDialog = builder.create()
            view?.setOnClickListener {
                //结束录音
                // stop throws when no audio has arrived yet: nothing was recorded or counted, and
                // the next tap records again.
                try {
                    mediaRecorder?.stop()
                } catch (e: RuntimeException) {
                    mediaRecorder?.release()
                    isRecord = true
                    dialog.dismiss()
                    return@setOnClickListener
                }
                //更新学习记录
                updateLearnRecord("说")
                // The recorder is released once it has stopped, and the next recording creates a
                // new one.
                mediaRecorder?.release()
                // Pairs the lesson audio URL with the learner's file and stores the pair under
                // wordName.
                WordPhraseRecord(wordName, oneWord.voiceUrl, audioFile.absolutePath).run {
                    DataBusUtils.addWordRecord(wordName, this)
                }
                dialog.dismiss()
                //播放录音
                playVoiceExo(audioFile.absolutePath)
            }
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops only the audio: an unfinished recording and its dialog stay as they are.
        exoPlayer.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the player's resources. Any later call on exoPlayer fails, so cleanup
        // belongs here, in onDestroy.
        exoPlayer.release()
        mediaRecorder?.release()
        valueAnimator?.cancel()
        dataJob.cancel()
    }
}
