/*
 * Binds each row from the item_phragraph layout: padding rows get no image and empty text, while
 * real rows get the paragraph background and a numbered title. isSentence only switches the
 * wording between sentence and paragraph. A tap on a real row reports its zero-based item index to
 * itemClickListener, so callers index their own list directly.
 */
package com.garmelio.learnchinese.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R

/**
 * Lists `count` sentences or paragraphs between two blank padding rows, so adapter position p
 * maps to item index p-1.
 */
class SentenceOrParagraphAdapter(private var count: Int, private val itemClickListener: ItemClickListener,private val isSentence:Boolean=false) :
    RecyclerView.Adapter<SentenceOrParagraphAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_phragraph, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Example: count = 5 gives 7 rows; rows 0 and 6 are padding and rows 1..5 are real items.
        return count + 2 //为方便距离边界，两边各空一个item
    }

    /**
     * The title number is the adapter position itself, so it starts at 1. For example, position 1
     * shows "第1句" or "第1段落", and tapping it passes index 0.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // itemCount is count + 2, so this test catches exactly the first and last padding rows.
        if(position==0||position==itemCount-1){
            holder.ivParagraphBackground.setImageDrawable(null)
            holder.tvTitle.text=""
            holder.tvSubTitle.text=""
            // Padding rows are marked not clickable, but no listener is set here.
            holder.itemView.isClickable=false
        }
        else{
            holder.ivParagraphBackground.setImageResource(R.drawable.bg_paragraph)
            if (isSentence) {
                holder.tvTitle.text = "第" + position + "句"
                holder.tvSubTitle.text = "Sentence"
            } else {
                holder.tvTitle.text = "第" + position + "段落"
                holder.tvSubTitle.text = "Paragraph"
            }
            holder.itemView.setOnClickListener{
                itemClickListener.onItemClick(position-1)
            }
        }
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivParagraphBackground: ImageView = itemView.findViewById(R.id.ivParagraphBackground)
        val tvTitle: TextView = itemView.findViewById(com.garmelio.mlearnchinese.R.id.tvTitle)
        val tvSubTitle: TextView = itemView.findViewById(R.id.tvSubTitle)

    }
}
