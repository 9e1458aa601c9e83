/*
 * Shows a list of Book entries in a RecyclerView, with one blank spacer item before and one after
 * the data, so every adapter position is one more than its bookData index. onCreateViewHolder
 * inflates item_book, onBindViewHolder either blanks a spacer or fills in the title, subtitle and
 * a rotating background, and a tap reports the book's bookData index to the ItemClickListener.
 */
package com.garmelio.learnchinese.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.Book

class BookAdapter(private var bookData: List<Book>, private val itemClickListener: ItemClickListener) :
    RecyclerView.Adapter<BookAdapter.BookViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        return BookViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false)
        )
    }

    // first and last items are empty spacers
    override fun getItemCount() = bookData.size + 2

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        // itemCount - 1 is the trailing spacer: with three books the count is 5, so positions 0
        // and 4 are blanked and positions 1 to 3 map to bookData[0] to bookData[2].
        if (position == 0 || position == itemCount - 1) {
            holder.ivBookBackground.setImageDrawable(null)
            holder.tvTitle.text = ""
            holder.tvBookSubtitle.text = ""
            holder.itemView.isClickable = false
        } else {

            val book = bookData[position - 1]
            // Backgrounds cycle by adapter position, not data index: position 1 gets bg_book2, 2
            // gets bg_book3 and 3 gets bg_book1, and then the cycle repeats.
            val resId = when (position % 3) {
                0 -> R.drawable.bg_book1
                1 -> R.drawable.bg_book2
                else -> R.drawable.bg_book3
            }

            holder.ivBookBackground.setImageResource(resId)
            holder.tvTitle.text = book.name
            holder.tvBookSubtitle.text = book.english_name

            holder.itemView.setOnClickListener {
                // Subtracts the leading spacer so the listener receives the bookData index, e.g.
                // position 1 reports 0.
                itemClickListener.onItemClick(position - 1)
            }
        }


    }


    class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBookBackground: ImageView = itemView.findViewById(R.id.ivBookBackground)
        val tvTitle: TextView = itemView.findViewById(com.garmelio.mlearnchinese.R.id.tvTitle)
        val tvBookSubtitle: TextView = itemView.findViewById(R.id.tvSubTitle)
    }

}
