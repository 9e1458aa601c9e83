/*
 * Singleton that asks for runtime permissions. checkPermissions keeps the callback and passes at
 * once when nothing is missing; otherwise it prompts for just the missing permissions. The
 * activity must forward its onRequestPermissionsResult here. Only the latest callback is kept.
 */
package com.garmelio.learnchinese.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 动态权限申请
 */
class PermissionsUtils private constructor() {

    companion object {
        private const val REQUEST_CODE = 100

        private val permissionsUtils = PermissionsUtils()

        fun getInstance(): PermissionsUtils = permissionsUtils
    }

    private var permissionsResult: IPermissionsResult? = null

    fun checkPermissions(activity: Activity, permissions: Array<String>, result: IPermissionsResult) {
        permissionsResult = result
        // Before API 23, permissions are granted at install, so nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result.passPermissions()
            return
        }
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            result.passPermissions()
        } else {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        // Other request codes are ignored, so an activity can forward every result here.
        if (requestCode != REQUEST_CODE) return
        // A grant goes on through the onResume that follows the prompt, which checks again and passes.
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            // An empty result, as when the prompt is interrupted, also counts as a denial.
            permissionsResult?.denyPermissions()
        }
    }

    interface IPermissionsResult {
        fun passPermissions()
        fun denyPermissions()
    }
}
