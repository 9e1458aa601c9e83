/*
 * Shows each drawable resource id in resIdList as a picture in a RecyclerView, framed by an empty
 * spacer item at each end. A tap on a picture reports its index in resIdList, i.e. the adapter
 * position minus one, to the ItemClickListener.
 */
package com.garmelio.learnchinese.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R

class DevelopmentAdapter(
    private val resIdList: IntArray,
    private val itemClickListener: ItemClickListener
) : RecyclerView.Adapter<DevelopmentAdapter.DevelopmentViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DevelopmentViewHolder {
        return DevelopmentViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_development, parent, false)
        )
    }

    // first and last items are empty spacers
    override fun getItemCount() = resIdList.size + 2

    override fun onBindViewHolder(holder: DevelopmentViewHolder, position: Int) {
        // With three pictures, itemCount is 5, so positions 0 and 4 are spacers.
        if (position == 0 || position == itemCount - 1) {
            // Spacers show no picture; a recycled holder keeps its listener, but clickability is
            // cleared.
            holder.ivPicture.setImageDrawable(null)
            holder.itemView.isClickable = false
        } else {
            // resIdList holds drawable resource ids directly, so position 1 shows the resource
            // stored in resIdList[0].
            holder.ivPicture.setImageResource(resIdList[position - 1])
            holder.itemView.setOnClickListener {
                itemClickListener.onItemClick(position - 1)
            }
        }

    }





    class DevelopmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivPicture: ImageView = itemView.findViewById(com.garmelio.mlearnchinese.R.id.ivPicture)

    }

}
