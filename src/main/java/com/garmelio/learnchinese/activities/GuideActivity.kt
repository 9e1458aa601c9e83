/*
 * Runs a first-use spoken onboarding that asks the child to pick a language and give a name, then
 * opens BookActivity. Recorded audio clips ask for the language and the name. After the name
 * question, speech recognition writes into tvUserReply through onResult, and tapping givRecord
 * stops recognition and passes that text to parseAsrDialog. That method is a two-step state
 * machine on dialogFlag: ASK_NAME extracts a name and speaks a confirmation, and CONFIRM_NAME
 * either accepts the name or opens a typed-name dialog. Each spoken step installs a TTS listener
 * that waits for event 2201 before moving on, and isCH picks Chinese or English text throughout.
 */
package com.garmelio.learnchinese.activities

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.altemex.AsrResultUtils
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.SPUtils
import com.altemex.sdk.asr.AsrOption
import com.altemex.sdk.asr.constant.AsrConstants
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.impl.IAsrResultListener
import com.altemex.sdk.asr.param.AltemexAsrMode
import com.altemex.sdk.tts.AltemexTtsEngine
import com.altemex.sdk.tts.impl.ITtsEventListener
import kotlinx.android.synthetic.main.activity_guide.*
import org.json.JSONObject

/**
 * Registered as the recognition engine's listener in initEngine; only onResult acts, while the
 * other callbacks just log or do nothing.
 */
class GuideActivity : BaseActivity(), IAsrResultListener {
    companion object {
        private const val TAG = "GuideActivity"
    }

    /**
     * Assigned in initData, which onCreate runs before initView, so the language buttons can
     * already write "isCH" through it.
     */
    private lateinit var spUtils: SPUtils

    private lateinit var altemexAsrEngine: AltemexAsrEngine
    private lateinit var altemexTtsEngine: AltemexTtsEngine
    /**
     * Holds the current recorded prompt; askChildLanguage and askChildName release the old player
     * before replacing it.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Shown in tvHuaZai at start and again as the language dialog's body; it is displayed, not
     * spoken through TTS.
     */
    internal val askChineseOrEnglish = "小朋友好，我是华仔。请选择中文或英文来开始对话吧！Hi,I'm HuaZai.Would you like talk in Chinese or in English with me. "
    private val askNameCn = "小朋友好，我叫华仔。你的中文名字叫什么？"
    private val askNameEn = "Hello, my name is Hua Zai. what is your Chinese name?"
    /**
     * getConfirmName joins these with the name: the Chinese form wraps the name and ends with 吗？,
     * the English form ends with a full-width question mark.
     */
    private val confirmNameCn = "你的名字是叫做"
    private val confirmNameEn = "Is your name "
    private val startLearnChineseCn = "你好，我们开始学中文吧"
    /**
     * Starts with a comma because beginLearnChinese puts the name first, giving for example "Tom,
     * let's start learning Chinese".
     */
    private val startLearnChineseEn = ", let's start learning Chinese"
    private val enterNameCn = "请输入你的名字吧。"
    private val enterNameEn = "Please enter your name."
    private val sayAgainCn = "我没有听清，你能再说一遍吗？"
    private val sayAgainEn = "I didn't hear you clearly, can you say it again?"

    override fun getLayoutId(): Int {
        return R.layout.activity_guide
    }

    /**
     * Filled either by getUserName from speech or by the typed-name dialog, and saved under "name"
     * by beginLearnChinese.
     */
    internal var userName = ""

    //对话动作反馈状态
    enum class DialogFlag {
        ASK_NAME,
        CONFIRM_NAME
    }

    /**
     * Chinese until a language button is pressed; saved under "isCH" and read by every prompt and
     * by getUserName.
     */
    internal var isCH = true

    /**
     * The order matters: the engines and spUtils are set up before initView starts the audio
     * prompts whose callbacks use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initEngine()
        initData()
        initView()
    }

    private fun initData() {
        spUtils = SPUtils.getInstance(applicationContext)

    }

    private fun initEngine() {

        TtsAndAsrPresenter.getInstance().init(applicationContext)

        altemexAsrEngine = TtsAndAsrPresenter.getInstance().altemexAsrEngine!!
        altemexTtsEngine = TtsAndAsrPresenter.getInstance().altemexTtsEngine!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Recognition results come back to this activity's onResult.
        altemexAsrEngine.setListener(this)
    }

    private fun initView() {
        toolbar.hide()

        tvHuaZai.text = askChineseOrEnglish

        askChildLanguage()

        // Stays disabled until startAsr enables it, so a tap before any question is asked does
        // nothing.
        givRecord.isEnabled = false
        givRecord.setOnClickListener {
            // Recognition is cancelled first, so the reply is read exactly as it stands at the
            // moment of the tap.
            cancelAsr()
            parseAsrDialog()
        }
    }

    //语音识别得到的用户回答
    private var asrResult = ""
    /**
     * Starts at ASK_NAME; parseAsrDialog moves it to CONFIRM_NAME after the confirmation speech,
     * and nothing moves it back.
     */
    private var dialogFlag = DialogFlag.ASK_NAME

    /**
     * Reads the answer from tvUserReply rather than from a recognition callback, so whatever the
     * last 3202 result wrote is what gets parsed.
     */
    private fun parseAsrDialog() {
        when (dialogFlag) {
            DialogFlag.ASK_NAME -> {
                if (tvUserReply.text.isEmpty()) {
                    asrAgain()
                    return
                }
                asrResult = tvUserReply.text.toString()
                userName = getUserName(asrResult)
                playTts(getConfirmName())
                // The state advances only after the confirmation speech reports 2201; recognition
                // then restarts for the yes-or-no answer.
                altemexTtsEngine.setListener(object : ITtsEventListener {
                    override fun onEvent(event: Int) {
                        if (event == 2201) {
                            dialogFlag = DialogFlag.CONFIRM_NAME
                            startAsr()
                        }
                    }

                    override fun onError(error: Int) {

                    }

                })
            }
            DialogFlag.CONFIRM_NAME -> {
                if (tvUserReply.text.isEmpty()) {
                    asrAgain()
                    return
                }
                asrResult = tvUserReply.text.toString()
                // Any answer that isYes accepts confirms the name. Everything else falls back
                // to typed entry instead of asking again.
                if (AsrResultUtils.isYes(asrResult)) {
                    beginLearnChinese()
                } else {
                    pleaseEnterName()
                }
            }

        }


    }

    /**
     * Speaks the request, then on 2201 shows a non-cancelable dialog whose hint repeats the same
     * text. The OK button ignores an empty field, so the dialog stays open until a name is typed.
     */
    private fun pleaseEnterName() {
        val pleaseText = if (isCH) {
            enterNameCn
        } else {
            enterNameEn
        }
        playTts(pleaseText)
        altemexTtsEngine.setListener(object : ITtsEventListener {
            override fun onEvent(event: Int) {
                if (event == 2201) {
                    val builder = AlertDialog.Builder(this@GuideActivity)
                    val dialogView =
                        View.inflate(this@GuideActivity, R.layout.dialog_enter_name_layout, null)
                    val etName = dialogView.findViewById<EditText>(R.id.etName)
                    etName.hint = pleaseText
                    builder.setView(dialogView)
                    builder.setCancelable(false)
                    val dialog = builder.create()
                    // These button ids come from the com.garmelio.mlearnchinese R class, not the
                    // activity's own R.
                    dialogView.findViewById<Button>(com.garmelio.mlearnchinese.R.id.btnPositive).setOnClickListener {
                        if (etName.text.isNotEmpty()) {
                            // Hides the keyboard using the tapped button's window token before the
                            // dialog is dismissed.
                            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                            userName = etName.text.toString()
                            dialog.dismiss()
                            beginLearnChinese()
                        }
                    }
                    dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
                    dialog.show()
                }
            }

            override fun onError(error: Int) {

            }

        })
    }

    /**
     * Example: in Chinese, the name 小明 gives "你的名字是叫做小明 吗？"; in English, Tom gives "Is your name
     * Tom？".
     */
    private fun getConfirmName(): String {
        val confirmName: String
        if (isCH) {
            confirmName = "$confirmNameCn$userName 吗？"
        } else {
            confirmName = "$confirmNameEn$userName？"
        }

        return confirmName
    }

    /**
     * Takes the text after a marker (叫做 or 叫 in Chinese, a case-insensitive "name is" in English),
     * or the whole reply if there is no marker, and drops one trailing mark that isPunctuated
     * accepts. Example: in "我叫做小明。", 叫做 is found at 1, so the name starts at 3 and ends at
     * lastIndex 5, giving "小明".
     */
    private fun getUserName(asrResult: String): String {

        val name = if (isCH) {
            if (asrResult.contains("叫")) {
                var marker = "叫做"
                var startPosition = asrResult.indexOf("叫做")
                // The short form "我叫小明" has "叫" without "做": the name follows "叫".
                if (startPosition == -1) {
                    startPosition = asrResult.indexOf("叫")
                    marker = "叫"
                }
                val endPosition =
                    if (isPunctuated(asrResult.last())) asrResult.lastIndex else asrResult.lastIndex + 1

                asrResult.substring(startPosition + marker.length, endPosition)
            } else {
                // Fallback drops one trailing punctuation mark. An empty result cannot reach here
                // because parseAsrDialog returns on empty text first.
                asrResult.substring(0, if (isPunctuated(asrResult.last())) asrResult.lastIndex else asrResult.length)
            }
        } else {
            val marker = "name is"
            if (asrResult.contains(marker, true)) {
                val startPosition = asrResult.indexOf(marker, ignoreCase = true)
                val endPosition =
                    if (isPunctuated(asrResult.last())) asrResult.lastIndex else asrResult.lastIndex + 1
                // For "My name is Tom." the start is 3, so the substring runs from 3 + 7 = 10 to
                // 14, giving " Tom" with its leading space kept.
                asrResult.substring(startPosition + marker.length, endPosition)
            } else {
                // Example: "Tom." becomes "Tom", and "Tom" is kept whole.
                asrResult.substring(0, if (isPunctuated(asrResult.last())) asrResult.lastIndex else asrResult.length)
            }
        }
        return name
    }

    /**
     * Writes "isFirst" as false and saves the name before speaking, so both are stored before the
     * closing speech starts.
     */
    internal fun beginLearnChinese() {
        spUtils.putBoolean("isFirst", false)
        spUtils.putString("name", userName)
        val endText = if (isCH) {
            "$userName$startLearnChineseCn"
        } else {
            "$userName$startLearnChineseEn"
        }
        playTts(endText)
        altemexTtsEngine.setListener(object : ITtsEventListener {
            override fun onEvent(event: Int) {
                if (event == 2201) {
                    // The shared engines are released before this activity is left and finished.
                    TtsAndAsrPresenter.getInstance().release()
                    startActivity(Intent(this@GuideActivity, BookActivity::class.java))
                    finish()
                }
            }
            override fun onError(error: Int) {

            }

        })

    }


    /**
     * Updates the caption and swaps in the animated character image while speaking; startAsr swaps
     * the still image back.
     */
    private fun playTts(text: String) {
        tvHuaZai.text = text
        givHuaZai.setImageResource(R.drawable.gif_huazai)
        altemexTtsEngine.playTts(text)

    }

    /**
     * Leaves dialogFlag unchanged, so after the re-prompt the same question is answered again.
     */
    private fun asrAgain() {
        val sayAgain = if (isCH) {
            sayAgainCn
        } else {
            sayAgainEn
        }
        playTts(sayAgain)
        altemexTtsEngine.setListener(object : ITtsEventListener {
            override fun onEvent(event: Int) {
                if (event == 2201) {
                    startAsr()
                }
            }

            override fun onError(error: Int) {

            }

        })

    }

    /**
     * Plays the Chinese language prompt. When it ends, shows the language dialog and starts the
     * English prompt under it, so the child hears both while choosing.
     */
    private fun askChildLanguage() {
        mediaPlayer = MediaPlayer.create(this@GuideActivity, R.raw.ask_language_cn)
        mediaPlayer.setOnCompletionListener {
            val builder = AlertDialog.Builder(this@GuideActivity)
            val dialogView = View.inflate(
                this@GuideActivity,
                R.layout.dialog_choice_language_layout,
                null
            )
            dialogView.findViewById<TextView>(R.id.tvContent).text = askChineseOrEnglish
            builder.setView(dialogView)
            builder.setCancelable(false)
            val dialog = builder.create()
            // btnNavigate picks English and btnPositive picks Chinese; both save the choice and go
            // on to askChildName.
            dialogView.findViewById<Button>(com.garmelio.mlearnchinese.R.id.btnNavigate).setOnClickListener {
                isCH = false
                spUtils.putBoolean("isCH", isCH)
                dialog.dismiss()
                askChildName()
            }
            dialogView.findViewById<Button>(com.garmelio.mlearnchinese.R.id.btnPositive).setOnClickListener {
                isCH = true
                spUtils.putBoolean("isCH", isCH)
                dialog.dismiss()
                askChildName()
            }
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
            dialog.show()


            // The finished player is released before it is replaced by a new one. onDestroy
            // releases the latest player.
            mediaPlayer.release()
            mediaPlayer = MediaPlayer.create(this@GuideActivity, R.raw.ask_language_en)
            mediaPlayer.start()
        }

        mediaPlayer.start()

    }

    internal fun askChildName() {
        // Frees the previous player, which may still be playing the English language prompt if a
        // button was pressed quickly.
        mediaPlayer.release()
        if (isCH) {
            mediaPlayer = MediaPlayer.create(this@GuideActivity, R.raw.ask_name_cn)
            tvHuaZai.text = askNameCn

        } else {
            mediaPlayer = MediaPlayer.create(this@GuideActivity, R.raw.ask_name_en)
            tvHuaZai.text = askNameEn
        }
        // Recognition starts only once the recorded name question has finished playing.
        mediaPlayer.setOnCompletionListener {
            startAsr()
        }
        mediaPlayer.start()
    }

    /**
     * Takes a View visibility constant and applies it to the record button, its label and the
     * reply text together.
     */
    private fun setRecordButtonVisible(visible: Int) {
        givRecord.visibility = visible
        tvEndRecord.visibility = visible
        tvUserReply.visibility = visible

    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the latest prompt player; earlier ones were released when they were replaced.
        mediaPlayer.release()
    }

    /**
     * Resets the image, enables the record button and shows the reply area, then starts
     * recognition in online mode.
     */
    private fun startAsr() {
        givHuaZai.setImageResource(R.drawable.guide_huazai)
        givRecord.isEnabled = true
        setRecordButtonVisible(View.VISIBLE)
        tvUserReply.visibility = View.VISIBLE
        // Each question starts with an empty reply, so silence is judged as "not heard".
        tvUserReply.text = ""

        altemexAsrEngine.setOption(
            AsrOption.ASR_OPTION_ASR_MODE,
            AltemexAsrMode.ONLINE
        )
        altemexAsrEngine.startAsr(false)

    }

    /**
     * Disables and hides the record controls before cancelling, so a second tap cannot parse the
     * same answer again.
     */
    private fun cancelAsr() {
        givRecord.isEnabled = false
        setRecordButtonVisible(View.INVISIBLE)
        altemexAsrEngine.cancel()

    }

    override fun onSessionId(sessionId: String?) {
    }

    /**
     * Only event 3202 updates the reply; all other events are only logged.
     */
    override fun onResult(event: Int, result: String) {
        Log.d(TAG, "onResult:$result")

        if (event == 3202) {
            try {
                val resultJson = JSONObject(result)
                // The recognized text sits under the SDK's own key ("asr_recongize"). A missing key
                // throws and is only logged, leaving the previous text in place.
                tvUserReply.text = resultJson.getString(AsrConstants.KEY_ASR_RECOGNIZE)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    override fun onEvent(event: Int) {
        Log.d(TAG, "onEvent:$event")
    }

    override fun onError(error: Int) {
        Log.d(TAG, "onError:$error")

    }

    /**
     * Accepts the ASCII comma, period, question mark, colon and semicolon, plus the ideographic
     * full stop and the full-width comma, semicolon and question mark.
     */
    private fun isPunctuated(c: Char): Boolean {
        return (c == ',' || c == '.' || c == '?' || c == '\u3002' || c == '\uff0c' || c == '\uff1b' || c == '\uff1f'
                || c == ':' || c == ';')

    }
}
