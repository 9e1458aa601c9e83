/*
 * Shows each OneWord's characters and pinyin, with a "heard/target" counter. The target is
 * DataBusUtils.wordTarget, and the heard count is looked up in wordRecordsMap by word name.
 * Tapping a row marks it as selected, rebinds every row so only that one is yellow, then reports
 * the position to itemClickListener. updateLearnRecord swaps in a new record map and rebinds all
 * rows.
 */
package com.garmelio.learnchinese.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.OneWord
import com.garmelio.learnchinese.entities.WordRecord
import com.garmelio.learnchinese.utils.DataBusUtils

class WordAdapter(private val wordsData: List<OneWord>, private val itemClickListener: ItemClickListener,private var wordRecordsMap: MutableMap<String,WordRecord> =HashMap()) :
    RecyclerView.Adapter<WordAdapter.CharacterViewHolder>() {

    /**
     * Starts at 0, so the first word is highlighted before any tap.
     */
    private var selectedItemPosition:Int=0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharacterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_word, parent, false)
        return CharacterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return wordsData.size
    }

    override fun onBindViewHolder(holder: CharacterViewHolder, position: Int) {
        val item = wordsData[position]
        val studyFactor=DataBusUtils.wordTarget//学习因子
        // Records are keyed by this name. A null name throws here.
        val wordName=item.base.name!!//OneWord的文字不应为空
        holder.tvChinese.text=wordName
        val wordRecord=wordRecordsMap[wordName]//根据item的记录和学习因子决定学习次数
        // The count is capped at the target. For example, hearCount 7 with target 5 shows "5/5",
        // and a word with no record shows "0/5".
        val heardCount= wordRecord?.hearCount?.coerceAtMost(studyFactor) ?: 0

        holder.tvCount.text="$heardCount/$studyFactor"
        holder.tvPinYin.text=item.base.phonetic

        holder.itemView.setOnClickListener{
            selectedItemPosition=position
            // A full rebind is needed so the row that was selected before loses its yellow colour.
            notifyDataSetChanged()
            itemClickListener.onItemClick(position)
        }
        // Both branches set colours because holders are recycled and would otherwise keep an old
        // highlight.
        if (position==selectedItemPosition){//字色黄色
            holder.tvPinYin.setTextColor(Color.YELLOW)
            holder.tvChinese.setTextColor(Color.YELLOW)
        }
        else{
            holder.tvPinYin.setTextColor(Color.WHITE)
            holder.tvChinese.setTextColor(Color.WHITE)
        }
    }

    /**
     * The map is replaced, not merged, so words missing from newWordRecordsMap drop back to a
     * count of 0.
     */
    fun updateLearnRecord(newWordRecordsMap: MutableMap<String,WordRecord>) {
        wordRecordsMap = newWordRecordsMap
        notifyDataSetChanged()
    }



    class CharacterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPinYin: TextView = itemView.findViewById(com.garmelio.mlearnchinese.R.id.tvPinYin)
        val tvChinese: TextView = itemView.findViewById(com.garmelio.mlearnchinese.R.id.tvChinese)
        val tvCount:TextView = itemView.findViewById(com.garmelio.mlearnchinese.R.id.tvCounter)
    }
}
