/*
 * Lays out one month as a grid: firstDay blank cells come first, then one cell per entry in
 * monthData. Each day cell shows its number and is styled as signed or not signed from the
 * matching Boolean.
 */
package com.garmelio.learnchinese.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmelio.learnchinese.R

/**
 * monthData holds one flag per day, where index 0 is day 1. firstDay is the number of blank cells
 * placed before day 1.
 */
class SignDateAdapter(private val monthData: List<Boolean>, private val firstDay:Int) :
    RecyclerView.Adapter<SignDateAdapter.DateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sign_date, parent, false)
        return DateViewHolder(view)
    }

    override fun getItemCount(): Int {
        return monthData.size + firstDay //加上本月第一天是周几前的空格
    }

    override fun onBindViewHolder(holder: DateViewHolder, position: Int) {
        // Cells before firstDay are emptied, so a recycled holder shows no earlier day.
        if(position>= firstDay) {
            // For example, with firstDay = 3, position 3 gives day 1, which reads monthData[0].
            // Position 5 gives day 3.
            val day = position - firstDay+1
            holder.tvDate.text = day.toString()
            if (monthData[day-1]) {//这天已打卡
                // Background and text colour are set in both branches, so a recycled cell never
                // keeps the other state's look.
                holder.tvDate.setBackgroundResource(R.drawable.sing_date_bg) //设置背景
                holder.tvDate.setTextColor(Color.parseColor("#f9f9f9"))
            } else {
                holder.tvDate.setBackgroundResource(R.color.colorWhiteLight) //设置背景
                holder.tvDate.setTextColor(Color.parseColor("#909090"))
            }
        } else {
            holder.tvDate.text = ""
            holder.tvDate.background = null
        }
    }

    class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
    }
}
