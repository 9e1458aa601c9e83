package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One character of a lesson: its text and pinyin (base), the words built with it, the demo voice,
 * the stroke-order GIF and the pinyin spelt out in parts. Passed to WordActivity under "word".
 */
data class OneWord(
    val base: WordBase,
    @SerializedName("Phrases") val phrases: List<PhraseBase>?,
    @SerializedName("VoiceUrl") val voiceUrl: String,
    @SerializedName("GifUrl") val gifUrl: String,
    @SerializedName("Spells") val spells: List<String>
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        WordBase(parcel),
        parcel.createTypedArrayList(PhraseBase),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.createStringArrayList() ?: arrayListOf()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // base is written inline with no type marker, so the reader calls WordBase(parcel)
        // directly and not readParcelable.
        base.writeToParcel(parcel, flags)
        // phrases may be null. writeTypedList then writes -1, and createTypedArrayList reads that
        // back as null.
        parcel.writeTypedList(phrases)
        parcel.writeString(voiceUrl)
        parcel.writeString(gifUrl)
        parcel.writeStringList(spells)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OneWord> {
        override fun createFromParcel(parcel: Parcel): OneWord {
            return OneWord(parcel)
        }

        override fun newArray(size: Int): Array<OneWord?> {
            return arrayOfNulls(size)
        }
    }
}
