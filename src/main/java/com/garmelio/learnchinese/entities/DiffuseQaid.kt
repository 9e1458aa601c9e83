package com.garmelio.learnchinese.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 *  扩散记忆的辅助类
 */
data class DiffuseQaid(
    val ID: Int,
    val CourseID: Int,
    val Question: String,
    val UserAnswer: List<String>,
    val Key: String,
    val UserRightAnswer: String,
    val UserWrongAnswer: String,
    val RightKey: String,
    val WrongKey: String,
    val RightAnswer: String,
    val WrongAnswer: String,
    val StandardAnswer: String
): Parcelable{
    /**
     * Reads fields in exactly the order writeToParcel writes them; a null string becomes the text
     * "null" through toString(), not an empty string.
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
        parcel.writeString(Question)
        // The answer list is flattened to one JSON string so the reader can restore it with a
        // single readString.
        parcel.writeString(toJson(UserAnswer))
        parcel.writeString(Key)
        parcel.writeString(UserRightAnswer)
        parcel.writeString(UserWrongAnswer)
        parcel.writeString(RightKey)
        parcel.writeString(WrongKey)
        parcel.writeString(RightAnswer)
        parcel.writeString(WrongAnswer)
        parcel.writeString(StandardAnswer)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DiffuseQaid> {
        override fun createFromParcel(parcel: Parcel): DiffuseQaid {
            return DiffuseQaid(parcel)
        }

        override fun newArray(size: Int): Array<DiffuseQaid?> {
            return arrayOfNulls(size)
        }

        /**
         * Never throws: any Gson failure yields an empty mutable list. For "[\"a\",\"b\"]" the
         * result is ["a","b"].
         */
        fun fromJson(jsonStr:String): List<String>{
            var userAnswerStrArray: List<String>
            try{
                // The anonymous TypeToken keeps the List<String> element type, which erasure would
                // otherwise drop.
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
