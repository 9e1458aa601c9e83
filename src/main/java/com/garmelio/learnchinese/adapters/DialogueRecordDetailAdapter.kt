/*
 * Lists DialogueRecord entries, each showing its course title and record text, with an optional
 * header view placed above them. Once addHeader sets headView, the counts, view types and indexes
 * all shift by one: getItemCount adds one, position 0 takes the header type, and record lookups
 * subtract one from the position.
 */
package com.garmelio.learnchinese.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.DialogueRecord

class DialogueRecordDetailAdapter(private var recordData: ArrayList<DialogueRecord>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var headView: View? = null
    /**
     * The two type values only need to differ from each other; getItemViewType returns them, and
     * onCreateViewHolder and onBindViewHolder compare against them.
     */
    private val headType = 0x11111
    private val normalType = 0x11112

    fun addHeader(headView: View) {
        this.headView = headView
        // Announces the header as a new row at position 0, so the existing records move down by
        // one.
        notifyItemInserted(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The header holder wraps the caller's view itself rather than inflating a layout;
        // headType is only returned while headView is set.
        return if (viewType == headType) HeadViewHolder(headView!!) else {
            RecordViewHolder(
                inflater.inflate(
                    R.layout.item_dialogue_record,
                    parent,
                    false
                )
            )
        }
    }

    override fun getItemCount(): Int {
        return if (headView != null) recordData.size + 1 else recordData.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (headView != null) {
            if (position == 0) headType else normalType
        } else normalType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        if (itemViewType == headType) {
            // The header's content comes from the caller, so there is nothing to bind.
            return
        }

        if (holder is RecordViewHolder) {
            // With a header, position 3 reads recordData[2]; without one, it reads recordData[3].
            val record = recordData[if (headView != null) position - 1 else position]
            holder.tvCourseTitle.text = record.courseTitle
            holder.tvDialogueRecord.text = record.dialogueRecord
        }

    }


    class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCourseTitle: TextView = itemView.findViewById(R.id.tvCourseTitle)
        val tvDialogueRecord: TextView = itemView.findViewById(R.id.tvDialogueRecord)
    }

    class HeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
