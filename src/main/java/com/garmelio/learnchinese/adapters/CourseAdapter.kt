/*
 * Shows SimpleCourse entries as cards in a RecyclerView, with one empty spacer item at each end,
 * so data indexes are adapter positions minus one. Each real card shows the course title over its
 * name on one of three backgrounds chosen by position, and a tap passes the course's lessonsData
 * index to the ItemClickListener.
 */
package com.garmelio.learnchinese.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.SimpleCourse

class CourseAdapter(
    private val lessonsData: List<SimpleCourse>,
    private val itemClickListener: ItemClickListener
) : RecyclerView.Adapter<CourseAdapter.CourseViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseViewHolder {
        return CourseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_course, parent, false)
        )
    }

    // first and last items are empty spacers
    override fun getItemCount() = lessonsData.size + 2

    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        // The spacers sit at position 0 and at itemCount - 1: for two courses the count is 4, so
        // positions 0 and 3 are blank and 1 and 2 show lessonsData[0] and lessonsData[1].
        if (position == 0 || position == itemCount - 1) {
            holder.courseBackground.setImageDrawable(null)
            holder.courseTitle.text = ""
            holder.courseSubtitle.text = ""
            holder.itemView.isClickable = false
        } else {

            val course = lessonsData[position - 1]
            // The background depends on the adapter position modulo 3, e.g. position 4 gives 1 and
            // so bg_course2, the same as position 1.
            val resId = when (position % 3) {
                0 -> R.drawable.bg_course1
                1 -> R.drawable.bg_course2
                else -> R.drawable.bg_course3
            }

            holder.courseBackground.setImageResource(resId)
            holder.courseTitle.text = course.title
            holder.courseSubtitle.text = course.name

            holder.itemView.setOnClickListener {
                // The position captured at bind time is shifted back by the leading spacer before
                // it is reported.
                itemClickListener.onItemClick(position - 1)
            }
        }


    }




    class CourseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val courseBackground: ImageView = itemView.findViewById(R.id.ivCourseBackground)
        val courseTitle: TextView = itemView.findViewById(com.garmelio.mlearnchinese.R.id.tvTitle)
        val courseSubtitle: TextView = itemView.findViewById(R.id.tvSubTitle)
    }

}
