/*
 * Carries a course summary that Gson fills from capitalized JSON keys and that Android can pass
 * between components as a Parcelable. The Parcel constructor must read the five fields in the same
 * order writeToParcel writes them.
 */
package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SimpleCourse(val Count: Int,
                        @SerializedName("Title") val title: String,
                        @SerializedName("Name") val name: String,
                        val EnglishTitle: String,
                        val CourseID: Int):Parcelable {
    /**
     * A null string read back here becomes the text "null" through toString() instead of failing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(Count)
        parcel.writeString(title)
        parcel.writeString(name)
        parcel.writeString(EnglishTitle)
        parcel.writeInt(CourseID)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this CREATOR by name when it rebuilds instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<SimpleCourse> {
        override fun createFromParcel(parcel: Parcel): SimpleCourse {
            return SimpleCourse(parcel)
        }

        override fun newArray(size: Int): Array<SimpleCourse?> {
            return arrayOfNulls(size)
        }
    }
}
