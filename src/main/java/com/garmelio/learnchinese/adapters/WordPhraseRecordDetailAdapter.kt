/*
 * Shows an optional header view, then one row per WordPhraseRecord. The first wordNum records are
 * words and the rest are phrases, which changes only the labels. Each record row has two buttons
 * that pass either the user's recording URL or the demo URL to voiceClickListener. The header is
 * added through addHeader, which moves every record down one position. Position-to-record mapping
 * therefore always subtracts 1 while a header is present.
 */
package com.garmelio.learnchinese.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.WordPhraseRecord

class WordPhraseRecordDetailAdapter(private var recordData: ArrayList<WordPhraseRecord>,private val wordNum:Int=0,private val voiceClickListener:VoiceClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var headView: View? = null
    /**
     * These three constants only need to differ from each other, because getItemViewType returns
     * them and onCreateViewHolder branches on them.
     */
    private val headType = 0x00011111
    private val wordType = 0x00011112
    private val phraseType = 0x00011113
    /**
     * The notifyItemInserted(0) call tells the list that a row appeared at the top and all record
     * rows moved down by one.
     */
    fun addHeader(headView: View) {
        this.headView = headView
        notifyItemInserted(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == headType) {
            // headType is returned only while headView is non-null, so this relies on addHeader
            // having been called first.
            HeadViewHolder(headView!!)
        }
        else {
            RecordViewHolder(inflater.inflate(R.layout.item_word_record, parent, false))
        }
    }

    override fun getItemCount(): Int {
       return if(headView!=null) recordData.size+1 else recordData.size
    }

    /**
     * For example, with a header and wordNum = 2: position 0 is the header, positions 1 and 2 are
     * words, and position 3 and later are phrases. Without a header, positions 0 and 1 are words.
     */
    override fun getItemViewType(position: Int): Int {
       return if(headView!=null){
            if (position==0) headType
            else if (position-1<wordNum) wordType
            else phraseType
        } else {
           if (position<wordNum) wordType
           else phraseType
       }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        if (itemViewType == headType) {
            //绑定headview数据 这里无数据可绑定
            return
        }else{
            if(holder is RecordViewHolder){
                // Removes the header offset so that record 0 is at position 1 when a header is
                // present.
                val record=recordData[if (headView != null) position-1 else position]
                if(itemViewType== wordType){
                    holder.tvRecordVoice.text="字发音："
                    holder.tvDemoVoice.text="字示范音："+record.name
                }
                else{
                    holder.tvRecordVoice.text="词发音："
                    holder.tvDemoVoice.text="词示范音："+record.name
                }
                // The listeners are reset on every bind, so each captures the record currently
                // shown in this recycled holder.
                holder.ivRecordVoice.setOnClickListener{
                    voiceClickListener.onVoiceItemClick(record.userVoiceUrl)
                }
                holder.ivDemoVoice.setOnClickListener{
                    voiceClickListener.onVoiceItemClick(record.demoVoiceUrl)
                }
            }
        }
    }

    class HeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRecordVoice:TextView=itemView.findViewById(R.id.tvRecordVoice)
        val ivRecordVoice:ImageView=itemView.findViewById(R.id.ivRecordVoice)
        val tvDemoVoice:TextView=itemView.findViewById(R.id.tvDemoVoice)
        val ivDemoVoice:ImageView=itemView.findViewById(R.id.ivDemoVoice)
    }
}
