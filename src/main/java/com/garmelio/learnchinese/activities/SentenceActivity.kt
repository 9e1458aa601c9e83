/*
 * Lists the course's sentences and opens the evaluation screen for the one tapped. onCreate must
 * run initData before initView, because initView builds the adapter and scroll listener only when
 * sentences is non-empty, and the listener relies on the widths that initData computes from the
 * screen. A tap stores its position in DataBusUtils.itemIndex before starting
 * SentenceEvalActivity, which reads that index back to pick its sentence.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.adapters.ItemClickListener
import com.garmelio.learnchinese.adapters.SentenceOrParagraphAdapter
import com.garmelio.learnchinese.entities.OneSentence
import com.garmelio.learnchinese.utils.DataBusUtils
import kotlinx.android.synthetic.main.activity_sections.*

class SentenceActivity : BaseActivity(){

    private var sentences: List<OneSentence> = emptyList()

    private val minScale = 1f
    private val maxScale = 1.4f
    private var mMaxWidth = 0
    private var mMinWidth = 0
    private var mScreenWidth = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_sections
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
        initView()
    }

    private fun initView() {
        toolbar.setCenterTitle("句子(Sentence)")
        if (sentences.isNotEmpty()) {
            // The adapter receives only the item count and the click listener, not the sentence
            // list, and positions map one-to-one onto sentences. The scroll listener is attached
            // only here, so an empty course never resizes anything.
            val adapter = SentenceOrParagraphAdapter(sentences.size, mClickListener, true)
            rvSections.adapter = adapter
            rvSections.addOnScrollListener(mOnScrollListener)
        }
    }

    private fun initData() {
        // The module is set on the shared DataBusUtils before getCourseData runs, so that call
        // reads whatever module is current at that moment.
        DataBusUtils.module = "句子"
        val courseData = DataBusUtils.getCourseData(applicationContext)
        if (courseData != null) {
            sentences = courseData.sentences!!
        }
        mScreenWidth = resources.displayMetrics.widthPixels
        // Truncated to whole pixels: on a 720 px screen the minimum is 201 (from 201.6) and the
        // maximum is 720 - 2*201 = 318, which leaves room for a minimum-width gap on each side.
        mMinWidth = (mScreenWidth * 0.28f).toInt()
        mMaxWidth = mScreenWidth - mMinWidth * 2
    }

    private val mClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int) {
            // The index must be written before the activity starts, because SentenceEvalActivity
            // reads it in its own initView.
            DataBusUtils.itemIndex = position
            startActivity(Intent(this@SentenceActivity, SentenceEvalActivity::class.java))
        }
    }

    // Children grow in width and scale the more evenly they sit between the screen edges
    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val childCount = recyclerView.childCount
            for (i in 0 until childCount) {
                val child = recyclerView.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams
                val leftGap = child.left
                val rightGap = mScreenWidth - child.right
                var centredness = 0f
                // A child partly off either edge gets centredness 0 and falls back to minimum
                // width and scale 1.
                if (leftGap >= 0 && rightGap >= 0) {
                    // Ratio of the nearer gap to the farther one, 1 when centred. With a 1080 px
                    // screen and a child spanning 300 to 780, both gaps are 300, so centredness is
                    // 1, width 1080 - 2*302 = 476 and scale 1.4.
                    centredness = (Math.min(leftGap, rightGap).toFloat() / Math.max(leftGap, rightGap).toFloat())
                }
                centredness = Math.abs(centredness)
                val scale = minScale + centredness * (maxScale - minScale)
                val width: Float = mMinWidth  + centredness * (mMaxWidth.toFloat() - mMinWidth)
                // Assigning layoutParams back to the child is what makes the new width take
                // effect; changing the params object alone would not.
                params.width = width.toInt()
                child.layoutParams = params
                child.scaleX = scale
                child.scaleY = scale
            }
        }
    }

    companion object {
        private const val TAG = "SentenceActivity"
    }

}
