/*
 * Builds one Retrofit client on first use of the object and creates two service interfaces from
 * it, which share its base URL, Gson conversion and Deferred results. The coroutine call adapter
 * starts each HTTP call as soon as the method is called. Awaiting the Deferred gives the
 * Gson-parsed body, or throws an HttpException for a non-2xx answer. Java code reaches HuaZai
 * through the static field or through getRetrofitServiceHuaZai, and both give the same instance.
 */
package com.garmelio.learnchinese.network

import com.garmelio.learnchinese.entities.AppUpdateInfo
import com.garmelio.learnchinese.entities.Books
import com.garmelio.learnchinese.entities.ClockInRequestBody
import com.garmelio.learnchinese.entities.ClockInResult
import com.garmelio.learnchinese.entities.Course
import com.garmelio.learnchinese.entities.HonorRequestBody
import com.garmelio.learnchinese.entities.HonorResult
import com.garmelio.learnchinese.entities.LearnRecordRequestBody
import com.garmelio.learnchinese.entities.LearnRecordResult
import com.garmelio.learnchinese.entities.RecordCounterBody
import com.garmelio.learnchinese.entities.RecordCounterResult
import com.garmelio.learnchinese.entities.RewardRequestBody
import com.garmelio.learnchinese.entities.RewardResult
import com.garmelio.learnchinese.entities.TaskRequestBody
import com.garmelio.learnchinese.entities.TaskResult
import com.garmelio.learnchinese.entities.UserInfoRequestBody
import com.garmelio.learnchinese.entities.UserInfoResult
import com.garmelio.learnchinese.entities.UserLoginRequestBody
import com.garmelio.learnchinese.entities.UserLoginResult
import com.garmelio.learnchinese.entities.commitWorkRequestBody
import com.garmelio.learnchinese.entities.commitWorkResult
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kotlinx.coroutines.Deferred
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's two Retrofit services: HuaZai (users, tasks, learn records, clock-in, rewards,
 * homework, update check) and Dl (books and courses).
 *
 * Both share one base URL, the Java system property `learnchinese.server`, default
 * "http://127.0.0.1:8086/" (the stand-in back end, stubs/java/backend). Retrofit is built when
 * NetService is first used.
 */
object NetService {
    /**
     * The learnchinese.server property is read once, when the object initializes. Retrofit rejects
     * a base URL whose path does not end in /, and the relative paths below are resolved against
     * it.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("learnchinese.server", "http://127.0.0.1:8086/"))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .build()

    @JvmField
    val retrofitServiceHuaZai: HuaZaiService = retrofit.create(HuaZaiService::class.java)

    val retrofitServiceDl: DlService = retrofit.create(DlService::class.java)

    fun getRetrofitServiceHuaZai(): HuaZaiService = retrofitServiceHuaZai
}

/**
 * The paths have no leading slash, so they are appended to the base URL's path rather than
 * replacing it.
 */
interface HuaZaiService {
    @POST("huazai/user/login")
    fun userLoginAsync(@Body body: UserLoginRequestBody): Deferred<UserLoginResult>

    /**
     * versionName goes into the query string, URL-encoded by Retrofit.
     */
    @GET("huazai/app/update")
    fun getAppUpdateInfoAsync(@Query("versionName") versionName: String): Deferred<AppUpdateInfo>

    @POST("huazai/user/info")
    fun getUserInfoAsync(@Body body: UserInfoRequestBody): Deferred<UserInfoResult>

    @POST("huazai/task")
    fun getTaskAsync(@Body body: TaskRequestBody): Deferred<TaskResult>

    @POST("huazai/clockin")
    fun getClockInAsync(@Body body: ClockInRequestBody): Deferred<ClockInResult>

    @POST("huazai/record/get")
    fun getLearnRecordAsync(@Body body: RecordCounterBody): Deferred<RecordCounterResult>

    @POST("huazai/record/update")
    fun updateLearnRecordAsync(@Body body: LearnRecordRequestBody): Deferred<LearnRecordResult>

    @POST("huazai/honor")
    fun getHonorAsync(@Body body: HonorRequestBody): Deferred<HonorResult>

    @POST("huazai/homework/commit")
    fun commitHomeworkAsync(@Body body: commitWorkRequestBody): Deferred<commitWorkResult>

    @POST("huazai/reward/upload")
    fun uploadRewardAsync(@Body body: RewardRequestBody): Deferred<RewardResult>
}

interface DlService {
    @GET("dl/books")
    fun getBooksDataAsync(): Deferred<Books>

    /**
     * superOrder fills the path segment, encoded: "3" asks for dl/books/3/courses. The JSON array
     * that comes back becomes a List<Course>.
     */
    @GET("dl/books/{superOrder}/courses")
    fun getCoursesAsync(@Path("superOrder") superOrder: String): Deferred<List<Course>>
}
