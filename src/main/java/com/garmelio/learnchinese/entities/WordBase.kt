/*
 * Word with a nullable name and a phonetic spelling, made Parcelable so it can be passed between
 * Android components.
 */
package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WordBase (
    @SerializedName("Name") val name: String?,
    @SerializedName("Phonetic") val phonetic: String
): Parcelable{
    /**
     * A null phonetic read from the parcel becomes the text "null" through toString, while a null
     * name stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString().toString()
    ) {
    }

    /**
     * Write order must match the read order in the Parcel constructor: name first, then phonetic.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(phonetic)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator through the static field named CREATOR when rebuilding WordBase
     * objects.
     */
    companion object CREATOR : Parcelable.Creator<WordBase> {
        override fun createFromParcel(parcel: Parcel): WordBase {
            return WordBase(parcel)
        }

        override fun newArray(size: Int): Array<WordBase?> {
            return arrayOfNulls(size)
        }
    }

}
