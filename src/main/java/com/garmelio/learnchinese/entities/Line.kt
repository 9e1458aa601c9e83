/*
 * Parcelable list of W words, written to and read from a parcel as one typed list.
 */
package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * One line of an evaluation result: its words in reading order.
 */
data class Line(val words: List<W>) : Parcelable {
    /**
     * The !! holds for parcels made by writeToParcel: the non-null words list is always written,
     * so createTypedArrayList does not read back null there.
     */
    constructor(parcel: Parcel) : this(parcel.createTypedArrayList(W)!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(words)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Line> {
        override fun createFromParcel(parcel: Parcel): Line {
            return Line(parcel)
        }

        override fun newArray(size: Int): Array<Line?> {
            return arrayOfNulls(size)
        }
    }
}
