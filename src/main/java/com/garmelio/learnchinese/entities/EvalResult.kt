/*
 * Carries an evaluation result with a typed list of Line entries, two scores, a version and a
 * voice speed, and moves it between Android components as a Parcelable. The constructor and
 * writeToParcel must keep the same field order.
 */
package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable

data class EvalResult(
    val EvalType: String,
    val lines: List<Line>,
    val score: Double,
    val standardScore: Double,
    val version: String,
    val voiceSpeed: Double
) : Parcelable {
    /**
     * Reads in write order; a null list or version fails at the !! operator.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.createTypedArrayList(Line)!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readDouble()
    ) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(EvalType)
        // Pairs with createTypedArrayList on read, so Line must be Parcelable.
        parcel.writeTypedList(lines)
        parcel.writeDouble(score)
        parcel.writeDouble(standardScore)
        parcel.writeString(version)
        parcel.writeDouble(voiceSpeed)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EvalResult> {
        override fun createFromParcel(parcel: Parcel): EvalResult {
            return EvalResult(parcel)
        }

        override fun newArray(size: Int): Array<EvalResult?> {
            return arrayOfNulls(size)
        }
    }
}
