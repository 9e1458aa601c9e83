/*
 * Wraps one private SharedPreferences file in a process-wide singleton with typed get and put
 * calls. Callers reach it through getInstance, and every put goes through one shared editor that
 * is applied at once, so later reads in the same process see the new value while the disk write
 * finishes in the background.
 */
package com.garmelio.learnchinese.utils

import android.content.Context
import android.content.SharedPreferences

class SPUtils private constructor(context: Context) {

    private val SPNAME = "LearnChineseSP"
    private val mSharePreferences = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE)
    /**
     * One editor serves the whole instance; each put applies it right away, so no change is left
     * waiting for a separate commit.
     */
    private val mEditor = mSharePreferences.edit()

    fun putString(key: String, value: String) {
        mEditor.putString(key, value).apply()
    }

    fun getString(key: String, defaultValue: String = ""): String {
        return mSharePreferences.getString(key, defaultValue).toString()
    }

    fun putBoolean(key: String, value: Boolean) {
        mEditor.putBoolean(key, value).apply()
    }

    /**
     * A missing key reads as true here, unlike the zero or empty defaults of the other getters.
     */
    fun getBoolean(key: String, defaultValue: Boolean = true): Boolean {
        return mSharePreferences.getBoolean(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        mEditor.putInt(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return mSharePreferences.getInt(key, defaultValue)
    }

    fun putLong(key: String, value: Long) {
        mEditor.putLong(key, value).apply()
    }

    fun getLong(key: String, defaultValue: Long = 0): Long {
        return mSharePreferences.getLong(key, defaultValue)
    }

    companion object {
        @Volatile
        private var instance: SPUtils? = null
        /**
         * Double-checked locking: only the first caller's context builds the instance, and later
         * calls return it and ignore their argument.
         */
        fun getInstance(context: Context): SPUtils {
            if (instance == null) {
                synchronized(SPUtils::class) {
                    if (instance == null) {
                        instance =
                            SPUtils(context)
                    }
                }
            }
            return instance!!
        }
    }
}
