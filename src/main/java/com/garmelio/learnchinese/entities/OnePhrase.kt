package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One word of a lesson: its characters (base), an example sentence, a picture and the demo voice.
 * Passed to PhraseActivity under "phrase".
 */
data class OnePhrase(
    val base: PhraseBase?,
    @SerializedName("Sentences") val sentences: PhraseSentences,
    @SerializedName("PicUrl") val picUrl: String,
    @SerializedName("VoiceUrl") val voiceUrl: String
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them; a null base reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<PhraseBase>(PhraseBase::class.java.classLoader),
        parcel.readParcelable<PhraseSentences>(PhraseSentences::class.java.classLoader)!!,
        parcel.readString().toString(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order must match the Parcel constructor: base, sentences, picUrl, voiceUrl. Changing
        // one side alone misreads every field after it. base may be null, and writeParcelable
        // records that.
        parcel.writeParcelable(base, flags)
        parcel.writeParcelable(sentences, flags)
        parcel.writeString(picUrl)
        parcel.writeString(voiceUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OnePhrase> {
        override fun createFromParcel(parcel: Parcel): OnePhrase {
            return OnePhrase(parcel)
        }

        override fun newArray(size: Int): Array<OnePhrase?> {
            return arrayOfNulls(size)
        }
    }
}
