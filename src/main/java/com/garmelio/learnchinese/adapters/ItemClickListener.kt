/*
 * Callback through which the list adapters report the data index of a tapped item.
 */
package com.garmelio.learnchinese.adapters

interface ItemClickListener {

    fun onItemClick(position: Int)

}
