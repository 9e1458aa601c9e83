/*
 * Lists the paragraphs of the current course and opens SectionEvalActivity for the tapped one. The
 * tapped position is handed over through DataBusUtils.itemIndex. initData must run before
 * initView, because it loads the sections and works out the screen-based widths that the scroll
 * listener uses. While scrolling, each visible item gets a width and a scale that grow the nearer
 * the item sits to the centre of the screen. If the course is null or has no sections, no adapter
 * and no listener are attached.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.adapters.ItemClickListener
import com.garmelio.learnchinese.adapters.SentenceOrParagraphAdapter
import com.garmelio.learnchinese.entities.OneSection
import com.garmelio.learnchinese.utils.DataBusUtils

import kotlinx.android.synthetic.main.activity_sections.*

import kotlin.math.abs

class SectionActivity : BaseActivity() {

    companion object {
        private const val TAG = "SectionActivity"
    }

    /**
     * Stays empty when getCourseData returns null.
     */
    private var sections: List<OneSection> = emptyList()

    private val mClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int) {
            // Passed through the shared DataBusUtils field, not as an Intent extra.
            DataBusUtils.itemIndex = position

            val intent = Intent(this@SectionActivity, SectionEvalActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * These three stay 0 until initData fills them.
     */
    private var mScreenWidth: Int = 0
    private var mMinWidth: Int = 0
    private var mMaxWidth: Int = 0

    /**
     * Scale at the edge of the screen (1) and at the centre (1.4).
     */
    private val minScale: Float = 1f
    private val maxScale: Float = 1.4f;

    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only children that are attached at the moment are resized; the others are set when
            // they scroll in.
            val childCount = recyclerView.childCount
            for (i in 0 until childCount) {
                val childView = recyclerView.getChildAt(i)
                val lp = childView.layoutParams as RecyclerView.LayoutParams
                val leftGap = childView.left
                // Measured against the full screen width, not the RecyclerView's own width.
                val rightGap = mScreenWidth - childView.right

                // Ratio of the smaller gap to the larger one; 0 when the child is partly off screen
                val centredness = if (leftGap < 0 || rightGap < 0) {
                    0f
                } else {
                    // Equal gaps give 1 (centred); with a 1080 px screen, gaps of 100 and 400
                    // give 0.25.
                    leftGap.coerceAtMost(rightGap).toFloat() / leftGap.coerceAtLeast(rightGap)
                }

                // A centredness of 0.25 gives a scale of 1 + 0.25 × 0.4 = 1.1.
                val scale = minScale + abs(centredness)*(maxScale-minScale)
                //将宽度缩小/放大
                lp.width = (mMinWidth + abs(centredness)*(mMaxWidth-mMinWidth)).toInt()
                childView.layoutParams = lp

                //将高度以及宽度等比例缩放
                childView.scaleY = scale
                childView.scaleX = scale
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initData()
        initView()
    }

    private fun initView() {

        toolbar.setCenterTitle("段落(Paragraph)")

        // With no sections, the list is left without an adapter and without the scroll listener.
        if (sections.isNotEmpty()) {
            val sectionAdapter = SentenceOrParagraphAdapter(sections.size, mClickListener)
            rvSections.adapter = sectionAdapter
            rvSections.addOnScrollListener(mOnScrollListener)
        }
    }

    private fun initData() {
        DataBusUtils.module = "段落"
        val course = DataBusUtils.getCourseData(applicationContext)
        if (course != null) {
            sections = course.sections
        }
        mScreenWidth = resources.displayMetrics.widthPixels
        // On a 1080 px screen, mMinWidth is 302 and mMaxWidth is 1080 − 604 = 476.
        mMinWidth = (mScreenWidth * 0.28f).toInt()
        mMaxWidth = mScreenWidth - mMinWidth*2
    }


    override fun getLayoutId(): Int = R.layout.activity_sections

}
