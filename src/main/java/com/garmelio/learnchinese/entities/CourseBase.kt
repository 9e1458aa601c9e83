/*
 * Holds a course's create, update and delete times as strings and passes them through an Android
 * Parcel, which writes and reads the three fields in one fixed order.
 */
package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable

data class CourseBase(val CreateTime: String,val UpdateTime:String,val DeleteTime:String) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them. Any null string comes back as the
     * text "null".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(CreateTime)
        parcel.writeString(UpdateTime)
        parcel.writeString(DeleteTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CourseBase> {
        override fun createFromParcel(parcel: Parcel): CourseBase {
            return CourseBase(parcel)
        }

        override fun newArray(size: Int): Array<CourseBase?> {
            return arrayOfNulls(size)
        }
    }

}
