/*
 * Shows the book-selection screen and lets the user choose a book by tapping it or by speaking.
 * Book data is fetched in a coroutine on the main dispatcher, and only then is the carousel
 * adapter attached. Its scroll listener widens and scales each item by how centred it is. The
 * speech engines come from the TtsAndAsrPresenter singleton. On the first visit, welcome audio
 * plays and then recognition starts; on later resumes, recognition starts at once. A recognised
 * "back" phrase closes the screen, and a recognised number opens CourseActivity for that book.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.adapters.BookAdapter
import com.garmelio.learnchinese.adapters.ItemClickListener
import com.garmelio.learnchinese.entities.Book
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.Constants
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.ParseStringToNumberUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.altemex.sdk.asr.AsrOption
import com.altemex.sdk.asr.constant.AsrConstants
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.impl.IAsrResultListener
import com.altemex.sdk.asr.param.AltemexAsrMode
import com.altemex.sdk.tts.AltemexTtsEngine

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

import kotlin.math.abs

/**
 * 主页面
 */
class BookActivity : BaseActivity(),
    IAsrResultListener {
    companion object{
        private const val TAG = "BookActivity"
    }

    private var mMaxWidth: Int = 0
    private var mMinWidth: Int = 0
    private var mScreenWidth: Int = 0
    internal var mediaPlayer: MediaPlayer? = null
    private lateinit var spUtils: SPUtils
    private lateinit var altemexAsrEngine: AltemexAsrEngine
    private lateinit var altemexTtsEngine: AltemexTtsEngine
    /**
     * Chooses Chinese or English prompt audio and is read from preferences in initData.
     */
    internal var isCH = true
    private var isFirst = true

    /**
     * Parent job of coroutineScope, so cancelling it in onDestroy stops a pending data fetch.
     */
    private val dataJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)

    private var bookData: ArrayList<Book> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getToolbar().setCenterTitle(R.string.app_name)
        initData()
        initEngine()
    }

    /**
     * Cancels any running session and playback first, so only one recognition session listens at a
     * time.
     */
    internal fun startAsr() {
        cancelAsr()
        showRecord()
        altemexAsrEngine.setListener(this)
        altemexAsrEngine.setOption(AsrOption.ASR_OPTION_ASR_MODE, AltemexAsrMode.ONLINE)
        altemexAsrEngine.startAsr(false)
    }

    private fun cancelAsr() {
        mediaPlayer?.reset()
        altemexAsrEngine.cancel()
    }

    private fun showRecord() {
        val givRecord = findViewById<GifImageView>(R.id.givRecord)
        givRecord.visibility = View.VISIBLE
        val tvUserReply = findViewById<TextView>(R.id.tvUserReply)
        tvUserReply.visibility = View.INVISIBLE
    }

    /**
     * INVISIBLE rather than GONE keeps the layout from shifting when the record animation and
     * reply text swap.
     */
    private fun showUserReply(text: String) {
        val tvUserReply = findViewById<TextView>(R.id.tvUserReply)
        tvUserReply.text = text
        val givRecord = findViewById<GifImageView>(R.id.givRecord)
        givRecord.visibility = View.INVISIBLE
        tvUserReply.visibility = View.VISIBLE
    }

    private fun initEngine() {
        TtsAndAsrPresenter.getInstance().init(applicationContext)
        // The presenter's init must have created both engines, or the !! throws.
        altemexAsrEngine = TtsAndAsrPresenter.getInstance().altemexAsrEngine!!
        altemexTtsEngine = TtsAndAsrPresenter.getInstance().altemexTtsEngine!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        altemexAsrEngine.setListener(this)
    }

    private fun initData() {

        // 显示旋转动画
        val givRecord = findViewById<GifImageView>(R.id.givRecord)
        givRecord.visibility = View.INVISIBLE

        // UI calls inside this block are safe because the scope uses Dispatchers.Main; initView
        // runs only after the fetch returns.
        coroutineScope.launch {
            DataBusUtils.getBookDataFromNet()
            bookData = DataBusUtils.getBookDataList()
            println("获取到的bookData$bookData")
            // 获取到数据后将旋转动画改为识别动画
            showRecord()
            initView()
        }

        mScreenWidth = resources.displayMetrics.widthPixels
        // For a 1080 px screen, the minimum width is 302 and the maximum is 1080 - 604 = 476.
        mMinWidth = (mScreenWidth * 0.28f).toInt()
        mMaxWidth = mScreenWidth - mMinWidth * 2
        spUtils = SPUtils.getInstance(applicationContext)
        // spUtils is assigned here synchronously, before onResume reads it.
        isCH = spUtils.getBoolean("isCH")
    }

    private fun initView() {
        val adapter = BookAdapter(bookData, mClickListener)
        rvBooks.adapter = adapter
        rvBooks.addOnScrollListener(mOnScrollListener)
    }

    /**
     * A fully centred item (factor 1) is drawn at 1.4 times its size.
     */
    private val maxScale = 1.4f
    //最小值
    private val minScale = 1f
    private val mClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int) {
            Log.d(TAG, "Position $position")
            // Adapter positions are zero-based, while jumpToCourse expects a one-based book
            // number.
            jumpToCourse(position + 1)
        }
    }

    override fun onResume() {
        super.onResume()
        isFirst = spUtils.getBoolean("isFirstBook")
        // The flag is cleared after the intro plays, so later resumes go straight to recognition.
        if (isFirst) {
            welcomeAndChoiceBook()
            spUtils.putBoolean("isFirstBook", false)
        } else {
            startAsr()
        }
        Log.d(TAG, "OnResume")
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer?.reset()
        // Stops playback and recognition while the screen is hidden; onResume restarts them.
        cancelAsr()
        Log.d(TAG, "OnPause")
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        // Releases the shared engines and cancels the data coroutine.
        TtsAndAsrPresenter.getInstance().release()
        dataJob.cancel()
    }

    private fun welcomeAndChoiceBook() {
        mediaPlayer = if (isCH) {
            MediaPlayer.create(this, R.raw.welcome_cn)
        } else {
            MediaPlayer.create(this, R.raw.welcome_en)
        }
        // Chains the clips: when the welcome audio ends, the choice prompt plays, and when that
        // ends, recognition starts.
        mediaPlayer?.setOnCompletionListener {
            mediaPlayer?.release()
            mediaPlayer = if (isCH) {
                MediaPlayer.create(this, R.raw.choice_book_cn)
            } else {
                MediaPlayer.create(this, R.raw.choice_book_en)
            }
            mediaPlayer?.setOnCompletionListener {
                startAsr()
            }
            mediaPlayer?.start()
        }
        mediaPlayer?.start()
    }

    private fun jumpToCourse(bookNumber: Int) {
        cancelAsr()
        rvBooks.scrollToPosition(bookNumber - 1)
        // Converts the one-based number back to a list position.
        val book = bookData[bookNumber - 1]
        val intent = Intent(this, CourseActivity::class.java)
        val bundle = Bundle()
        // The book's course list is passed as parcelables, together with a display name
        // "name(english_name)" and the book id as superOrder.
        bundle.putParcelableArrayList("simpleCourse", book.list as ArrayList<out Parcelable>)
        bundle.putString("bookName", "${book.name}(${book.english_name})")
        bundle.putString("superOrder", book.id)
        intent.putExtras(bundle)
        // This goes through BaseActivity's override, so the right-to-left slide transition
        // applies.
        startActivity(intent)
    }


    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            //当前屏幕所看到的子项个数
            val childCount = recyclerView.childCount
            for (i in 0 until childCount) {
                //获取每一个view
                val child = recyclerView.getChildAt(i)
                //这里动态设置ItemView的Width
                val lp = child.layoutParams as RecyclerView.LayoutParams
                val leftGap = child.left
                val rightGap = mScreenWidth - child.right

                //计算比例值[0-1]
                val factor = if (leftGap < 0 || rightGap < 0) {
                    0f
                } else {
                    val min = leftGap.coerceAtMost(rightGap)
                    val max = leftGap.coerceAtLeast(rightGap)
                    min.toFloat() / max
                }
                // 放大或者缩小
                val scale = minScale + (maxScale - minScale) * abs(factor)
                //动态更新宽度
                lp.width = (mMinWidth + (mMaxWidth - mMinWidth) * abs(factor)).toInt()
                child.layoutParams = lp
                child.scaleY = scale
                child.scaleX = scale
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun onResult(event: Int, result: String) {
        Log.d(TAG, "onResult:${result}")
        // Only event 3202 is handled; every other event is just logged.
        if (event == 3202) {
            try {
                val json = JSONObject(result)
                // The recognised text is read from the result JSON under
                // AsrConstants.KEY_ASR_RECOGNIZE.
                val heard = json.getString(AsrConstants.KEY_ASR_RECOGNIZE)
                val backMatch = Constants.patternBack.find(heard)

                if (backMatch != null) {
                    showUserReply(backMatch.value)
                    finish()
                } else {
                    val (index, numberText) = ParseStringToNumberUtils.getChineseNumber(heard)
                    // An index of -1 means no number was found in the text, and nothing further
                    // happens.
                    if (index != -1) {
                        // Spoken numbers are one-based, so 1 through bookData.size are valid.
                        // Anything else triggers a spoken apology and a new listening session.
                        if (index !in 1..bookData.size) {
                            altemexTtsEngine.playTts("没有找到你说的呢！")
                            startAsr()
                        } else {
                            showUserReply(numberText)
                            altemexTtsEngine.playTts("好的。")
                            jumpToCourse(index)
                        }
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON or a missing key only prints the stack trace.
                e.printStackTrace()
            }
        }
    }

    override fun onEvent(event: Int) {
        Log.d(TAG, "onEvent:${event}")
    }

    override fun onError(error: Int) {
        Log.d(TAG, "onError:${error}")
    }

    override fun onSessionId(sessionId: String?) {
    }
}
