/*
 * Pairs an optional list of WordBase items with an English string, filled by Gson from the Words
 * and English keys, and lets the pair be passed inside an Android Parcel.
 */
package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PhraseBase(
        @SerializedName("Words") val words: List<WordBase>?,
        @SerializedName("English") val english: String): Parcelable {
        /**
         * Reads fields in the same order writeToParcel writes them, list first and then string;
         * swapping either side would misread the data.
         */
        constructor(parcel: Parcel) : this(
                parcel.createTypedArrayList(WordBase),
                parcel.readString().toString()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeTypedList(words)
                parcel.writeString(english)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<PhraseBase> {
                override fun createFromParcel(parcel: Parcel): PhraseBase {
                        return PhraseBase(parcel)
                }

                override fun newArray(size: Int): Array<PhraseBase?> {
                        return arrayOfNulls(size)
                }
        }
}
