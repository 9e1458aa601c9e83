/*
 * Runs the launch screen. It reads the user identity from the launching intent, checks permissions
 * and the network, then plays a welcome clip while a coroutine logs in and checks for an app
 * update. Two independent paths call jumpToTaskActivity: the end of the welcome audio, and the end
 * of the login, update and book-data work. Only the second of those calls opens TaskActivity. If
 * the server reports an update, a dialog offers the download, and the book-data load resumes after
 * the user skips it or the download ends.
 */
package com.garmelio.learnchinese.activities

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.Response
import com.garmelio.learnchinese.entities.UserLoginRequestBody
import com.garmelio.learnchinese.network.NetService
import com.garmelio.learnchinese.utils.Constants
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.NetworkUtils
import com.garmelio.learnchinese.utils.PermissionsUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.king.app.updater.AppUpdater
import com.king.app.updater.callback.UpdateCallback

import java.io.File

import kotlinx.android.synthetic.main.activity_welcome.*
import kotlinx.android.synthetic.main.dialog_app_update.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pl.droidsonroids.gif.GifImageView

class WelcomeActivity : BaseActivity() {

    companion object {
        const val TAG = "WelcomeActivity"

        /**
         * These storage and audio permissions are requested together, and checkNetwork runs only
         * once PermissionsUtils reports them passed.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        )
    }

    private lateinit var spUtils: SPUtils

    private var isFirst = true

    /**
     * Whichever of the two start paths reaches jumpToTaskActivity first sets this flag, and the
     * other path then opens the task hub.
     */
    private var isOtherOver = false

    /**
     * Becomes true once the network check passes, so a later onResume does not start the welcome
     * and login again.
     */
    private var isStarted = false

    private var openId: String? = null

    /**
     * Parent of every coroutine launched in coroutineScope; it is cancelled in onDestroy, so
     * pending login, update or book-data work stops with the activity.
     */
    private val dataJob = Job()

    /**
     * The main dispatcher lets launched blocks show dialogs and start activities directly, while
     * the network calls move to Dispatchers.Default through withContext.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)

    override fun getLayoutId() = R.layout.activity_welcome

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initView must run first because it sets the lateinit spUtils that getUserData writes to.
        initView()
        getUserData()
    }

    private var mediaPlayer: MediaPlayer? = null

    private fun initView() {
        toolbar.hide()
        spUtils = SPUtils.getInstance(applicationContext)
        isFirst = spUtils.getBoolean(Constants.FIRST_KEY, false)
    }

    override fun onResume() {
        super.onResume()

        // Called from onResume rather than onCreate, so the permission check and network check run
        // again each time the user returns, for example from the permission prompt or the network
        // settings dialog, until the welcome and login have started once.
        if (!isStarted) checkPermissions()
    }

    private fun getUserData() {
        openId = intent.getStringExtra("openId")
        val name = intent.getStringExtra("name")
        // Without an openId the stored user is kept.
        if (openId == null) {
            showToast("请从桌面打开")
            // Finishing inside onCreate sends the activity straight to onDestroy without onStart
            // or onResume, so no permission check or login runs.
            finish()
            return
        }
        // Both values are persisted through SPUtils, and a missing name is stored as a fixed
        // default.
        spUtils.putString("openId", openId ?: "")

        spUtils.putString("name", name ?: "小孩子")
    }

    private fun checkPermissions() {
        PermissionsUtils.getInstance().checkPermissions(this, REQUIRED_PERMISSIONS,
            object : PermissionsUtils.IPermissionsResult {
                override fun passPermissions() {
                    checkNetwork()
                }

                override fun denyPermissions() {
                    // Only a toast is shown here; isStarted is still false, so the next onResume
                    // asks again.
                    showToast("请给予权限")
                }
            })
    }

    private fun checkNetwork() {
        if (NetworkUtils.isNetworkConnected(this)) {
            isStarted = true
            welcomeUser()
            // Example: if the welcome audio ends first, its jumpToTaskActivity call only sets
            // isOtherOver, and when this block finishes the book load, its call starts
            // TaskActivity. If the update dialog appears instead, this block's half of the start
            // is handed to continueLoadData.
            coroutineScope.launch {
                loginUser()
                val response = checkAppUpdate()
                // A null response from a failed check counts as no update.
                if (response?.update == true) {
                    showAppUpdateDialog(response.pkgUrl)
                } else {
                    DataBusUtils.getBookDataFromNet()
                    jumpToTaskActivity()
                }
            }
        } else {
            NetworkUtils.showSetNetworkDialog(this)
        }
    }

    private suspend fun loginUser() {
        withContext(Dispatchers.Default) {
            val body = UserLoginRequestBody(
                "robot",
                openId.toString()
            )
            // A failed login is only logged, so the start goes on.
            try {
                NetService.getRetrofitServiceHuaZai()
                    .userLoginAsync(body)
                    .await()
            } catch (e: Exception) {
                Log.d(TAG, "login error ${e.message}")
            }
        }
    }

    private fun showAppUpdateDialog(apkUrl: String) {
        val builder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.dialog_app_update, null)
        // Not cancelable, so back presses and outside taps do not close it; it closes only through
        // its buttons' handlers.
        builder.setView(view).setCancelable(false)
        val dialog = builder.create()

        // 设置更新提示文字
        view.tvUpdateContent.text = "是否马上进行更新？"
        // Skipping drops the update and runs the deferred half of the start.
        view.btnNavigate.setOnClickListener {
            dialog.dismiss()
            continueLoadData()
        }
        view.btnPositive.setOnClickListener {
            // Once the download starts, the skip button stops responding, so continueLoadData is
            // reached only through onFinish or onError and not a second time from this dialog.
            view.btnNavigate.apply {
                isClickable = false
                setTextColor(Color.GRAY)
            }
            view.tvUpdateContent.text = "正在更新中......"
            AppUpdater.Builder()
                .setUrl(apkUrl)
                .build(this)
                .setUpdateCallback(object : UpdateCallback {
                    override fun onDownloading(isDownloading: Boolean) {

                    }

                    override fun onStart(url: String?) {
                        view.pbUpdate.visibility = View.VISIBLE
                    }

                    override fun onProgress(progress: Long, total: Long, isChange: Boolean) {
                        view.pbUpdate.apply {
                            // The bar's max follows the reported total, so progress shows the
                            // downloaded share; for example, 2,500,000 of 10,000,000 bytes fills a
                            // quarter of it.
                            max = total.toInt()
                            setProgress(progress.toInt())
                        }
                    }

                    override fun onFinish(file: File?) {
                        // The installer takes over; the start goes on beneath it, so a user who
                        // backs out of it reaches the task hub.
                        dialog.dismiss()
                        continueLoadData()
                    }

                    override fun onError(e: Exception?) {
                        showToast("更新失败:" + e?.message)
                        dialog.dismiss()
                        continueLoadData()
                    }

                    override fun onCancel() {

                    }

                })
                .start()
        }
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
        dialog.show()
    }

    /**
     * Does the same work as the no-update branch of checkNetwork, so after the dialog the second
     * jumpToTaskActivity call still happens.
     */
    private fun continueLoadData() {
        coroutineScope.launch {
            DataBusUtils.getBookDataFromNet()
            jumpToTaskActivity()
        }
    }

    /**
     * Null when the update check fails, so the start goes on without an update.
     */
    private suspend fun checkAppUpdate(): Response? {
        return withContext(Dispatchers.Default) {
            // The version name is read on the background thread and sent as the parameter of the
            // update query.
            val versionName = getVersionName()
            try {
                NetService.getRetrofitServiceHuaZai()
                    .getAppUpdateInfoAsync(versionName)
                    .await()
                    .response
            } catch (e: Exception) {
                Log.d(TAG, "update check error ${e.message}")
                null
            }
        }
    }

    private fun welcomeUser() {
        givLoading.visibility = View.VISIBLE
        givHuaZai.setImageResource(R.drawable.gif_huazai)
        mediaPlayer = MediaPlayer.create(this, R.raw.welcome)
        // When the clip ends, the animated image gives way to a still one and this path makes its
        // jumpToTaskActivity call.
        mediaPlayer?.setOnCompletionListener {
            givHuaZai.setImageResource(R.drawable.guide_huazai)
            jumpToTaskActivity()
        }
        mediaPlayer?.start()
    }

    /**
     * Counts two arrivals: the first call only sets isOtherOver, and the second starts
     * TaskActivity and closes this screen.
     */
    private fun jumpToTaskActivity() {
        if (isOtherOver) {
            startActivity(Intent(this, TaskActivity::class.java))
            finish()
        } else {
            isOtherOver = true
        }
    }

    private fun welcomeUserWithGuide() {
        givLoading.visibility = View.VISIBLE
        if (isFirst) {
            givHuaZai.setImageResource(R.drawable.gif_huazai)
            mediaPlayer = MediaPlayer.create(this, R.raw.introducer)
            mediaPlayer?.setOnCompletionListener {
                startActivity(Intent(this, GuideActivity::class.java))
                finish()
            }
            mediaPlayer?.start()
        } else {
            givHuaZai.setImageResource(R.drawable.guide_huazai)
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    startActivity(
                        Intent(
                            this@WelcomeActivity,
                            BookActivity::class.java
                        )
                    )
                    finish()
                }
            }, 500)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result on to PermissionsUtils, so the IPermissionsResult given in
        // checkPermissions can be answered.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops coroutines still running in coroutineScope, and releasing the player
        // frees it even if the clip had not ended.
        dataJob.cancel()
        mediaPlayer?.release()
    }

    /**
     * Falls back to a fixed version string when the package info lookup throws, so the update
     * query still gets a value.
     */
    private fun getVersionName() = try {
        packageManager.getPackageInfo(
            packageName,
            0
        ).versionName
    } catch (e: Exception) {
        e.printStackTrace()
        "1.0.0"
    }

}
