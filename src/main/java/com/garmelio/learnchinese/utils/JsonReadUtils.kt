/*
 * Reads a raw resource as one string through a single shared instance. The instance is created
 * lazily by a private holder object. get opens the resource stream and hands it to read, which
 * decodes it with the given charset.
 */
package com.garmelio.learnchinese.utils

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException

/*
 *JSON文件读取工具类
 */
class JsonReadUtils private constructor() {

    /*
     * 获取json文件字符串
     */
    operator fun get(context: Context, id: Int, encode: String = "utf-8"): String {
        val resourceAsStream = context.resources.openRawResource(id)
        return read(resourceAsStream, encode)
    }

    /**
     * Joins lines with no separator, so line breaks are lost; "{\n}" becomes "{}". On an
     * unsupported encoding or an I/O error it prints the stack trace and returns an empty string.
     * The stream is closed only when reading succeeds.
     */
    fun read(inputStream: InputStream, encode: String): String {
        try {
            val bufferedReader = BufferedReader(InputStreamReader(inputStream, encode))
            var line: String? = bufferedReader.readLine()
            val text = StringBuilder()
            while (line != null) {
                text.append(line)
                line = bufferedReader.readLine()
            }
            inputStream.close()
            return text.toString()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ""
    }

    companion object {

        /**
         * The constructor is private, so this getter is the only way to get an instance. The
         * holder is initialised on first access.
         */
        val instance: JsonReadUtils
            get() = Holder.jsonReadUtils
    }

    private object Holder {
        val jsonReadUtils = JsonReadUtils()
    }
}
