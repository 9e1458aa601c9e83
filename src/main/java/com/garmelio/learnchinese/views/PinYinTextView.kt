/*
 * Draws each word's pinyin above its Chinese text, wraps the words across rows, and plays them one
 * by one. While it plays, words before the current one are recolored and the current one is drawn
 * larger. A ValueAnimator counts from 0 to the word count and feeds each value to
 * setCurrentColorTextIndex, which repaints and scrolls the view so the current word's row stays
 * near the top. The first draw after the word lists are set records each word's row in
 * indexMapRow, and that scrolling depends on it. Touch scrolling is blocked while a play is
 * running.
 */
package com.garmelio.learnchinese.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import com.garmelio.learnchinese.R
import java.util.ArrayList
import kotlin.math.max

class PinYinTextView :
    AppCompatTextView {

    interface IPlayListener {
        fun onPlayEnd()
    }

    /**
     * onDraw walks this list's indices and reads the Chinese list at the same index, so the
     * Chinese list must be at least as long as this one.
     */
    private var mPinYinList: List<String> = ArrayList()

    private var mChineseList: List<String> = ArrayList()

    /**
     * Index of the word being played; words below it count as already played, and -1 means nothing
     * is highlighted.
     */
    private var colorTextIndex = -1

    private var mChangeColor: Int = Color.YELLOW

    private var mPinYinColor: Int = 0

    private lateinit var mOriginColorPaint: Paint
    private lateinit var mOriginColorPinYinPaint: Paint
    private lateinit var mChangeColorPaint: Paint
    private lateinit var mChangeColorPinYinPaint: Paint
    private lateinit var mChangeColorBigSizePaint: Paint
    private lateinit var mChangeColorBigSizePinYinPaint: Paint

    /**
     * These three values come from onMeasure: the estimated row count, the height of one
     * pinyin-plus-Chinese row, and the limit for touch scrolling.
     */
    private var rowNumber = 0
    private var rowHeight = 0F
    private var maxDy = 0F
    private var isPlayingState: Boolean = false

    /**
     * 每个字所在的行号
     */
    private var indexMapRow: IntArray? = null

    /**
     * While this is true, onDraw writes each word's row into indexMapRow.
     */
    private var isFirstDraw = true

    /**
     * initAnimation replaces this placeholder with a new animator each time, using the duration
     * and interpolator set at that moment.
     */
    private var valueAnimator: ValueAnimator = ValueAnimator()

    private var interpolator: Interpolator = LinearInterpolator()
    private var duration: Long = 0

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        context.obtainStyledAttributes(attrs, R.styleable.PinYinTextView).apply {
            mChangeColor = getColor(R.styleable.PinYinTextView_changeColor, Color.YELLOW)
            mPinYinColor = getColor(R.styleable.PinYinTextView_pinyinColor, currentTextColor)
        }.recycle()

        // The original paints also measure every word, so word widths and line breaks don't change
        // when a word is highlighted in the larger size. Pinyin is drawn at 60% of the text size.
        mOriginColorPaint = getPaintByColor(currentTextColor, textSize)
        mOriginColorPinYinPaint = getPaintByColor(mPinYinColor, textSize * 0.6F)
        mChangeColorPaint = getPaintByColor(mChangeColor, textSize)
        mChangeColorPinYinPaint = getPaintByColor(mChangeColor, textSize * 0.6F)
        mChangeColorBigSizePaint =
            getPaintByColor(mChangeColor, textSize * 1.2F)//正在动画中colorTextIndex这一行这个widget显示更大,尺寸为常规的1.2倍
        mChangeColorBigSizePinYinPaint = getPaintByColor(
            mChangeColor,
            textSize * 0.7F
        )//拼音大小为正在动画中colorTextIndex这一行这个widget显示更大,因为拼音和汉字都差不多是百分之60-70的大小，为了看清楚，使用百分之70大小
    }

    /**
     * Keeps the plain Chinese and pinyin paints in step with the text color, which also replaces
     * any pinyinColor given in attributes.
     */
    override fun setTextColor(color: Int) {
        super.setTextColor(color)
        mOriginColorPaint.color = color
        mOriginColorPinYinPaint.color = color
    }

    /**
     * Every paint takes the view's typeface as it is when the paint is built; later typeface
     * changes don't reach these paints.
     */
    private fun getPaintByColor(color: Int, textSize: Float): Paint {
        return Paint().also {
            it.isFakeBoldText = true
            it.isAntiAlias = true
            it.isDither = true
            it.color = color
            it.textSize = textSize
            it.typeface = typeface
        }
    }


    /**
     * Clearing the row map makes the next draw rebuild it for the new words.
     */
    fun setPinYinAndChineseList(
        pinYinList: List<String>, chineseList: List<String>
    ): PinYinTextView {
        this.mPinYinList = pinYinList
        this.mChineseList = chineseList
        // The next draw maps the new words to their rows.
        indexMapRow = null
        isFirstDraw = true
        invalidate()
        return this
    }

    /**
     * Unlike setPinYinAndChineseList, this keeps the row map, so it only fits Chinese text whose
     * widths wrap the same way.
     */
    fun setChineseList(chineseList: List<String>): PinYinTextView {
        this.mChineseList = chineseList
        invalidate()
        return this
    }

    /**
     * Changes only the played and current-word colors; no repaint is requested here.
     */
    fun setChangeColor(color: Int): PinYinTextView {
        this.mChangeColorPaint.color = color
        this.mChangeColorPinYinPaint.color = color
        this.mChangeColorBigSizePaint.color = color
        this.mChangeColorBigSizePinYinPaint.color = color
        return this
    }

    /**
     * 设置正在播放的字的索引
     */
    fun setCurrentColorTextIndex(colorTextIndex: Int) {
        this.colorTextIndex = colorTextIndex
        // Out of range, no word is highlighted and the view scrolls back to the top.
        if (colorTextIndex < 0 || colorTextIndex >= mPinYinList.size) {
            this.colorTextIndex = -1
            scrollTo(paddingLeft, paddingTop)
        } else if (indexMapRow != null) {
            // Scrolls so the current row sits two rows below the top. With fontSpacing 40 and 24
            // and row 4, dy = paddingTop + 2 × 64 = paddingTop + 128.
            val row = indexMapRow!![colorTextIndex]
            val dy =
                (paddingTop + (row - 2) * (mOriginColorPaint.fontSpacing + mOriginColorPinYinPaint.fontSpacing * 1.0F)).toInt()
            Log.d("PinYinTextView", "dy:$dy")
            // For rows 1 and 2, dy is at most paddingTop, so those rows keep the current scroll
            // position.
            if (dy > 0) {
                scrollTo(paddingLeft, dy)
            }
        }
        invalidate()
    }

    /**
     *设置当前状态，是否正在播放
     */
    fun setPlayingState(playingState: Boolean) {
        this.isPlayingState = playingState
    }

    /**
     * The height is worked out from an estimated row count, not from the rows onDraw actually
     * breaks, so the two can differ.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)

        val pinYinFontMetrics = mOriginColorPinYinPaint.fontMetrics
        val chineseFontMetrics = mOriginColorPaint.fontMetrics

        val chineseBounds = Rect()
        // The bounds cover the whole list's string form as a single line, which gives the total
        // width to be spread over the rows.
        mOriginColorPaint.getTextBounds(
            mChineseList.toString(),
            0,
            mChineseList.toString().length,
            chineseBounds
        )
        val freeWidth =
            (width - paddingLeft - paddingRight)// 当前宽度最多能放多少东西
        // Example: a total width of 1000 with freeWidth 300 gives 1000 / 300 + 1 = 4 rows.
        rowNumber = chineseBounds.width() / freeWidth + 1//根据宽度总和除以最多能放的算出需要多少行,加1是因为文字很可能只占一行中的一部分，所以这里是向上取整
        rowHeight =
            (pinYinFontMetrics.bottom - pinYinFontMetrics.top) * 1.2F + (chineseFontMetrics.bottom - chineseFontMetrics.top)//拼音画笔的上下高度*1.2倍防止紧凑
        val contentHeight =
            rowHeight * rowNumber + paddingTop + paddingBottom

        if (heightMode == MeasureSpec.AT_MOST) {// 自适应内容高度
            height = contentHeight.toInt()
        }
        //记录最大可滑动距离，多留一行，为了能够滑动
        maxDy = contentHeight + rowHeight - height

        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        var left = paddingLeft.toFloat()//文字绘制的初始，默认往左边有一个偏移值，
        var currentWordPinYinPaint: Paint
        var currentWordChineseTextPaint: Paint
        var currentLineNumber = 1
        // When a map is missing, the draw builds it and isFirstDraw stays true to fill it in. The
        // next draw finds the map and stops writing rows.
        if (indexMapRow == null) {
            // The map has one spare slot beyond the word count; it is built again after the word
            // lists are set.
            indexMapRow = IntArray(mPinYinList.size + 1)

        } else {
            isFirstDraw = false
        }
        // Baselines come from fontSpacing: the pinyin line sits at (row − 0.5) and the Chinese
        // line at row times the combined spacing, below paddingTop.
        for (index in mPinYinList.indices) {//循环绘制每一个字
            //根据当前字的状态，即是正在播放的，已经播放的，等待播放的字设置不同的画笔
            currentWordPinYinPaint = mOriginColorPinYinPaint
            currentWordChineseTextPaint = mOriginColorPaint
            if (index < colorTextIndex) {//已经播放完毕的画笔设置为播放完的样式
                currentWordPinYinPaint = mChangeColorPinYinPaint
                currentWordChineseTextPaint = mChangeColorPaint//已经读了的，选中样式画笔
            } else if (index == colorTextIndex) {
                currentWordPinYinPaint =
                    mChangeColorBigSizePinYinPaint
                currentWordChineseTextPaint =
                    mChangeColorBigSizePaint//正在读的，大尺寸、选中样式画笔
            }

            //获取当前字的宽度
            val wordWidth = max(
                mOriginColorPinYinPaint.measureText(mPinYinList[index]),
                mOriginColorPaint.measureText(mChineseList[index])
            )
            //判断当前如果超过了最右侧,会导致布局需要换行
            if (left + wordWidth > width) {
                currentLineNumber++
                left = paddingLeft.toFloat()
                // 换行 往左边重置
            }
            // Rows are numbered from 1, matching the row arithmetic in setCurrentColorTextIndex.
            if (isFirstDraw) {
                indexMapRow!!.set(index, currentLineNumber)
            }
            val pinYinX: Float
            val chineseX: Float
            //将汉字和拼音正中居中,调整绘制起点
            val dx = mOriginColorPinYinPaint.measureText(mPinYinList[index]) - mOriginColorPaint.measureText(mChineseList[index])
            // Centers the narrower text over the wider one. Example: pinyin 60 wide and Chinese 40
            // wide give dx = 20, so the Chinese starts 10 to the right of left.
            if (dx >= 0) {
                chineseX = dx / 2 + left
                pinYinX = left
            } else {
                pinYinX = -dx / 2 + left
                chineseX = left
            }
            //在获取文字开始位置的基础上单独绘制拼音
            canvas.drawText(
                mPinYinList[index],
                pinYinX,
                paddingTop + (currentLineNumber - 0.5F) * (mOriginColorPaint.fontSpacing + mOriginColorPinYinPaint.fontSpacing * 0.5F),
                currentWordPinYinPaint
            )
            //在获取文字开始位置的基础上单独绘制汉字
            canvas.drawText(
                mChineseList[index],
                chineseX,
                paddingTop + currentLineNumber * (mOriginColorPaint.fontSpacing + mOriginColorPinYinPaint.fontSpacing * 1.0F),
                currentWordChineseTextPaint
            )
            // Before every word except the last, the width of a "1" character is added to the
            // advance and leaves a gap before the next word.
            val advance = if (index + 1 < mPinYinList.size) {
                max(
                    mOriginColorPinYinPaint.measureText(mPinYinList[index] + "1"),
                    mOriginColorPaint.measureText(mChineseList[index] + "1")
                )
            } else {
                max(
                    mOriginColorPinYinPaint.measureText(mPinYinList[index]),
                    mOriginColorPaint.measureText(mChineseList[index])
                )
            }
            //再往右偏移一个汉字宽度的距离，作为下个字的起始位置
            left += advance
        }
    }

    private var startY = 0F
    private var totalChangeY = 0F
    /**
     * While playing, every touch is consumed, so the user can't scroll away from the row that
     * playback keeps in view.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (isPlayingState) {//如果正在播放，就不让查看其他，否则画笔状态混乱
            return true
        }
        when (event?.action) {
            // Returning true on down lets the view receive the move events that follow.
            MotionEvent.ACTION_DOWN -> {
                startY = event.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val currentY = event.y
                // A finger moving up gives a positive dy and scrolls the content down.
                // totalChangeY counts only touch scrolling, not the scrolls made during playback.
                val dy = startY - currentY
                val oldTotalChangeY = totalChangeY
                totalChangeY += dy
                // A move that would leave the open range (0, maxDy) is rolled back, and startY
                // stays put, so that motion adds up into the next move.
                if (totalChangeY > 0 && totalChangeY < maxDy) {
                    scrollBy(0, dy.toInt())
                    startY = currentY
                } else {
                    totalChangeY = oldTotalChangeY
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Multiplies by the current word count, so it must come after the words are set. Example: 500
     * ms × 8 words = 4000 ms.
     */
    fun setEveryWordDuration(everyWordDuration: Long): PinYinTextView {
        duration = everyWordDuration * mPinYinList.size
        return this
    }

    fun setDuration(duration: Long): PinYinTextView {
        this.duration = duration
        return this
    }

    fun setInterpolator(interpolator: Interpolator): PinYinTextView {
        this.interpolator = interpolator
        return this
    }

    private lateinit var iPlayListener: IPlayListener
    /**
     * The listener is stored before start so that onAnimationEnd can call it.
     */
    fun startAnimation(iPlayListener: IPlayListener) {
        this.iPlayListener = iPlayListener
        // A new animator is built only when none is running; otherwise the existing one is started
        // again with its old settings.
        if (!valueAnimator.isStarted) {
            initAnimation()
        }
        valueAnimator.start()
    }

    fun pauseAnimation() {
        valueAnimator.pause()
    }

    fun resumeAnimation() {
        valueAnimator.resume()
    }

    /**
     * Resets the highlight and scroll at once; the listener's cancel flag stops onPlayEnd from
     * firing.
     */
    fun cancelAnimation() {
        valueAnimator.cancel()
        colorTextIndex = -1
        scrollTo(paddingLeft, paddingTop)
        invalidate()
    }

    private fun initAnimation() {
        // The animator runs one step past the last index. Example: with 8 words the final value 8
        // is out of range, so the highlight clears and the view scrolls back to the top.
        valueAnimator = ValueAnimator.ofInt(0, mPinYinList.size)
        valueAnimator.run {
            duration = this@PinYinTextView.duration
            setInterpolator(this@PinYinTextView.interpolator)
            // Each animated value becomes the current word index. With a linear interpolator, each
            // word gets about duration divided by the word count.
            addUpdateListener {
                setCurrentColorTextIndex(it.animatedValue as Int)
            }

            addListener(object : Animator.AnimatorListener {
                // The animator ends after a cancel too; only a run to its end is a finished play.
                private var cancelled = false

                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    setPlayingState(false)
                    if (!cancelled) iPlayListener.onPlayEnd()
                }

                override fun onAnimationCancel(animation: Animator?) {
                    cancelled = true
                    setPlayingState(false)
                }

                override fun onAnimationStart(animation: Animator?) {
                    setPlayingState(true)
                }

            })
        }
    }

}
