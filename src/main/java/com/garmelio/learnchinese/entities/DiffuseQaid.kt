/*
 * Holds one question with its user answers, keys and standard answer, and carries it between
 * Android components as a Parcelable. writeToParcel writes the twelve fields in a fixed order, and
 * the secondary constructor reads them back in that same order, so the two must change together.
 * The UserAnswer list crosses the parcel as one JSON string, made by toJson and turned back into a
 * list by fromJson. A null string read from the parcel becomes the text "null" through toString.
 */
package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 *  扩散记忆的辅助类
 */
data class DiffuseQaid(
    val ID: Int,
    val CourseID: Int,
    @SerializedName("Question") val question: String,
    val UserAnswer: List<String>,
    @SerializedName("Key") val key: String,
    val UserRightAnswer: String,
    val UserWrongAnswer: String,
    val RightKey: String,
    @SerializedName("WrongKey") val wrongKey: String,
    @SerializedName("RightAnswer") val rightAnswer: String,
    @SerializedName("WrongAnswer") val wrongAnswer: String,
    val StandardAnswer: String
): Parcelable{
    /**
     * Reads fields in the exact order writeToParcel writes them; the fourth string is the
     * JSON-encoded UserAnswer, which becomes empty text when the parcel holds null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString().toString(),
        fromJson(parcel.readString() ?: ""),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ID)
        parcel.writeInt(CourseID)
        parcel.writeString(question)
        // The list is sent as one JSON array string, for example ["a","b"], which fromJson
        // restores on the reading side.
        parcel.writeString(toJson(UserAnswer))
        parcel.writeString(key)
        parcel.writeString(UserRightAnswer)
        parcel.writeString(UserWrongAnswer)
        parcel.writeString(RightKey)
        parcel.writeString(wrongKey)
        parcel.writeString(rightAnswer)
        parcel.writeString(wrongAnswer)
        parcel.writeString(StandardAnswer)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework finds it when unparcelling; it also holds the JSON
     * helpers that the parcel constructor uses.
     */
    companion object CREATOR : Parcelable.Creator<DiffuseQaid> {
        override fun createFromParcel(parcel: Parcel): DiffuseQaid {
            return DiffuseQaid(parcel)
        }

        override fun newArray(size: Int): Array<DiffuseQaid?> {
            return arrayOfNulls(size)
        }

        /**
         * Parses a JSON array of strings with a Gson TypeToken; any exception while parsing gives
         * an empty mutable list instead of propagating.
         */
        fun fromJson(jsonStr:String): List<String>{
            var userAnswerStrArray: List<String>
            try{
                val type = object : TypeToken<List<String>>() {}.type // 定义要转换的数据类型
                userAnswerStrArray = Gson().fromJson<List<String>>(jsonStr, type)
            }catch (e: Exception){
                userAnswerStrArray = mutableListOf<String>()
            }
            return userAnswerStrArray
        }
        fun toJson(jsonList:List<String>): String{
            return Gson().toJson(jsonList)
        }
    }
}
