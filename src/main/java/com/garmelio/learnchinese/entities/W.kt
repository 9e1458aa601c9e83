package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * One word of an evaluation result: type 2 marks a word of the reference text (coloured by
 * EvalDetailActivity), text is the word, score its score from 0 to 10.
 */
data class W(val type: Int,
             val text: String,
             val score: Double) : Parcelable {
    /**
     * Fields are read in the order writeToParcel writes them: type, text, score.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().toString(),
        parcel.readDouble())

    /**
     * The order type, text, score and each type must match the Parcel constructor; changing one
     * side alone shifts every later read. Line reads these through CREATOR.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeString(text)
        parcel.writeDouble(score)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<W> {
        override fun createFromParcel(parcel: Parcel): W {
            return W(parcel)
        }

        override fun newArray(size: Int): Array<W?> {
            return arrayOfNulls(size)
        }
    }
}
