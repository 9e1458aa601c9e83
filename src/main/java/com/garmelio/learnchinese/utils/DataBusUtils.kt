/*
 * Keeps process-wide, in-memory caches of course, book and learning-record data, plus the network
 * calls that fill them or upload results. Courses are fetched per superOrder and stored as
 * order-to-course maps, while books are fetched once and placed in id order. Both fetches skip the
 * network when the cache already has the data, and on an exception they only log it. Screens fill,
 * read and clear insertion-ordered maps of word, phrase and dialogue records, and clearing word or
 * phrase records also deletes their recorded audio files. Upload calls build a request body, await
 * the deferred response and treat errCode 0 as success; every collection here is unsynchronized
 * and shared by all callers.
 */
package com.garmelio.learnchinese.utils

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.garmelio.learnchinese.entities.Book
import com.garmelio.learnchinese.entities.Course
import com.garmelio.learnchinese.entities.DialogueRecord
import com.garmelio.learnchinese.entities.LearnRecordRequestBody
import com.garmelio.learnchinese.entities.Record
import com.garmelio.learnchinese.entities.RecordCounterBody
import com.garmelio.learnchinese.entities.RewardRequestBody
import com.garmelio.learnchinese.entities.RewardResult
import com.garmelio.learnchinese.entities.WordPhraseRecord
import com.garmelio.learnchinese.entities.commitWorkRequestBody
import com.garmelio.learnchinese.network.NetService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DataBusUtils {
    // superOrder -> (order -> courseData)
    private val coursesDataMap = HashMap<String, Map<String, Course>>()
    /**
     * Replaces the whole order map for this superOrder rather than merging into it.
     */
    fun putCoursesData(superOrder: String, courseData: Map<String, Course>){
        coursesDataMap[superOrder] = courseData
    }
    fun getCoursesData(superOrder: String):Map<String, Course>? = coursesDataMap[superOrder]

    /**
     * Reads the current superOrder and order from SPUtils, defaulting each to "1", and returns
     * null when that superOrder has not been cached yet.
     */
    fun getCourseData(context: Context): Course? {
        val instance = SPUtils.getInstance(context)
        val superOrder = instance.getString("superOrder", "1")
        val order = instance.getString("order", "1")
        return getCoursesData(superOrder)?.get(order)
    }

    fun getCourseData(superOrder: String, order: String): Course? {
        return getCoursesData(superOrder)?.get(order)
    }

    /**
     * Fetches only when this exact order is missing, but one response fills the map for the entire
     * superOrder and replaces any earlier map for it. On an exception the cache is left unchanged,
     * so getCourseData keeps returning null for this course.
     */
    suspend fun getCoursesDataFromNet(superOrder: String, order: String){
        if(getCourseData(superOrder,order) == null){
            withContext(Dispatchers.Default){
                try{
                    val coursesResult = NetService.retrofitServiceDl.getCoursesAsync(superOrder).await()
                    println("courses:$coursesResult")
                    val courseMap = HashMap<String, Course>()
                    println("courseMap$courseMap")
                    // A repeated order keeps the last course in the response.
                    coursesResult.forEach { courseData-> courseMap[courseData.order] = courseData }
                    putCoursesData(superOrder, courseMap)
                }catch (e : Exception){
                    Log.d("getCoursesData", "error ${e.message}")
                }
            }
        }
    }
    private val bookDataList = ArrayList<Book>()
    suspend fun getBookDataFromNet(){
        // The network is called only while the list is empty, so a list that already holds books
        // is never refreshed.
        if(bookDataList.isEmpty()){
            withContext(Dispatchers.Default){
                try{
                    val booksResult = NetService.retrofitServiceDl.getBooksDataAsync().await()
                    println(booksResult)
                    println("books列表:$booksResult")
                    val bookRecords = booksResult.RECORDS
                    println("bookRecords记录：$bookRecords")
                    // 初始化一个和bookRecords一样长度的数组
                    val sortedBookRecords = arrayOfNulls<Book>(bookRecords.size)
                    println("bookRecords.size:${bookRecords.size}")
                    println("sortedBookRecords:$sortedBookRecords")
                    for (book in bookRecords){
                        println("book:$book")
                        // Each book goes into slot id-1, which expects ids to run from 1 to the
                        // record count. For example, ids 2, 1, 3 land in slots 1, 0, 2, giving the
                        // order 1, 2, 3. An id outside that range throws, and the catch below
                        // handles it.
                        sortedBookRecords[book.id.toInt()-1] = book
                        println("sortedBookRecords[book.id.toInt() - 1] :${sortedBookRecords[book.id.toInt()-1]}")
                    }
                    for(sortedBook in sortedBookRecords){
                        println("sortedBook:$sortedBook")
                        // A slot that no book filled, because of a duplicate or missing id, makes
                        // the !! throw, and the catch below handles it.
                        bookDataList.add(sortedBook!!)
                        println("bookDataList:$bookDataList")
                    }
                    println("bookDataList排序之后数据：$bookDataList")
                }catch (e : Exception){
                    Log.d("getBookData", "error：${e.message}")
                }
            }
        }
    }

    /**
     * Returns the live list, so callers see any books added later.
     */
    fun getBookDataList(): ArrayList<Book> {
        return bookDataList
    }

    suspend fun commitHomework(
        courseId: Int,
        searchId: Int,
        openId: String,
        account: String,
        nickName: String,
        localeTitle: String,
        courseText: String,
        evaluatingLevel: String,
        evaluatingMark: Int,
        evaluatingUrl: String
    ){
        // There is no try/catch here, so a network or parsing exception reaches the caller, and a
        // non-zero errCode is only printed.
        withContext(Dispatchers.Default){
            val commitBody = commitWorkRequestBody(
                courseId,
                searchId,
                openId,
                account,
                nickName,
                localeTitle,
                courseText,
                evaluatingLevel,
                evaluatingMark,
                evaluatingUrl
            )
            println("commitBody:" + Gson().toJson(commitBody))
            val commitResult = NetService.retrofitServiceHuaZai.commitHomeworkAsync(
               commitBody
            ).await()
            println("errmsg:" + commitResult.errMsg)
            println("errcode:" + commitResult.errCode)
        }
    }

    /**
     * Runs in the caller's context with no catch, so exceptions propagate to the caller. It
     * returns true only when the server's errCode is 0.
     */
    suspend fun uploadReward(openId: String, reward: Int, appFrom: String, action: String): Boolean {
        val requestBody = RewardRequestBody(openId, reward, appFrom, action)
        val deferredResult = NetService.retrofitServiceHuaZai.uploadRewardAsync(requestBody)
        val result: RewardResult = deferredResult.await()
        return result.errCode == 0
    }

    suspend fun getLearnRecordFromNet(openId: String, superOrder: Int, order: Int): Record?{
        return withContext(Dispatchers.Default){
            // Both a non-zero errCode and an exception end in null, so callers cannot tell a
            // failure apart from a missing record.
            return@withContext try{
                val requestBody = RecordCounterBody(openId = openId, order = order, superOrder = superOrder)
                val deferred = NetService.retrofitServiceHuaZai.getLearnRecordAsync(requestBody)
                val result = deferred.await()
                if(result.errCode == 0) result.data else {
                    Log.d("getLearnRecord", "error:${result.errMsg}")
                    null
                }
            }catch (e : Exception){
                Log.d("getLearnRecord", "error:${e.message}")
                null
            }
        }
    }

    suspend fun updateLearnRecord(openId: String,nickName : String? = "", superOrder: Int, order: Int, module: String, itemId: Int = 0, content: String? = "", learnType : String? = ""){
        withContext(Dispatchers.Default){
            // A null nickName, content or learnType is sent as an empty string, and itemId
            // defaults to 0.
            val requestBody = LearnRecordRequestBody(openId, nickName ?: "",superOrder, order, module, itemId, content ?: "", learnType ?: "")
            val result =  NetService.retrofitServiceHuaZai.updateLearnRecordAsync(requestBody).await()
            // A server-side failure is only logged, while an exception from await propagates to
            // the caller.
            if(result.errCode != 0){
                Log.d("updateLearnRecord", "更新字的学习记录失败:${result.errMsg} OpenId:$openId SuperOrder:$superOrder Order:$order Module:$module ItemId:$itemId Content:$content LearnType:$learnType")

            }
        }

    }


    // 单词 短语学习记录
    private val wordRecordMap: HashMap<String, WordPhraseRecord> = LinkedHashMap()
    private val phraseRecordMap: HashMap<String, WordPhraseRecord> = LinkedHashMap()
    /**
     * A repeated key replaces the stored record, but LinkedHashMap keeps that key at its original
     * position in iteration order.
     */
    fun addWordRecord(key: String,wordRecord: WordPhraseRecord){
        wordRecordMap[key] = wordRecord
    }
    fun addPhraseRecord(key: String,phraseRecord: WordPhraseRecord){
        phraseRecordMap[key] = phraseRecord
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect the cache.
     */
    fun getWordRecordMap(): HashMap<String, WordPhraseRecord> {
        return wordRecordMap
    }

    fun getPhraseRecordMap(): HashMap<String, WordPhraseRecord> {
        return phraseRecordMap
    }

    // 删除用户录音文件后清空记录
    fun clearWordRecord(){
        // The files are deleted before the map is cleared, because their paths exist only in the
        // records.
        wordRecordMap.values.forEach {
            deleteFile(it.userVoiceUrl)
        }
        wordRecordMap.clear()
    }
    fun clearPhraseRecord(){
        phraseRecordMap.values.forEach {
            deleteFile(it.userVoiceUrl)
        }
        phraseRecordMap.clear()
    }

    // 删除文件
    private fun deleteFile(filePath: String){
        // 判断路径是否存在
        val file = File(filePath)
        // A path with no file behind it is skipped, and the result of delete is ignored.
        if(file.exists()) file.delete()
    }

    // 对话学习记录
    private val dialogueRecordMap = LinkedHashMap<String, DialogueRecord>()
    fun addDialogueRecord(key: String, dialogueRecord: DialogueRecord){
        dialogueRecordMap[key] = dialogueRecord
    }

    fun getDialogueRecord(): HashMap<String, DialogueRecord> {
        return dialogueRecordMap
    }
    /**
     * Unlike the word and phrase clears, this one deletes no files.
     */
    fun clearDialogueRecord(){
        dialogueRecordMap.clear()
    }



    // Each task's target count, as the task hub last loaded it (Task.index).
    var wordTarget = 10
    var listenTarget = 4
    var dialogueTarget = 4
    var expandTarget = 2
    var module = "句子"

    /**
     * Needs the course to be cached already, since the !! throws otherwise. For example,
     * superOrder "2", order "5" and localeTitle X give "第2册 第5课 《X》".
     */
    fun getCourseTitleAsKey(superOrder: String, order: String): String {
        val course = getCourseData(superOrder, order)!!
        return "第${superOrder}册 第${order}课 《${course.localeTitle}》"
    }

    // The position of the sentence or paragraph chosen in its list, read by its evaluation screen.
    var itemIndex = 0
}
