/*
 * Holds a nullable WordBase list with English text, the same shape as PhraseBase; Gson maps Words
 * explicitly and English by its property name, and the Parcelable support lets it be passed
 * between Android components.
 */
package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PhraseSentences(
        @SerializedName("Words") val words: List<WordBase>?,
        val English: String): Parcelable {
        /**
         * Rebuilds from a Parcel in the order writeToParcel uses, with WordBase's companion object
         * serving as the creator for the list items.
         */
        constructor(parcel: Parcel) : this(
                parcel.createTypedArrayList(WordBase),
                parcel.readString().toString()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeTypedList(words)
                parcel.writeString(English)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<PhraseSentences> {
                override fun createFromParcel(parcel: Parcel): PhraseSentences {
                        return PhraseSentences(parcel)
                }

                override fun newArray(size: Int): Array<PhraseSentences?> {
                        return arrayOfNulls(size)
                }
        }

}
