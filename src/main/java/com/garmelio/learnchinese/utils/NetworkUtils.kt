/*
 * Checks whether a network is usable and shows a bilingual dialog when it is not. The dialog has
 * two choices. Exit closes the dialog and finishes the calling activity. Set opens the system
 * Wi-Fi settings. The dialog reuses a custom layout and sets its title, message and button labels
 * in code.
 */
package com.garmelio.learnchinese.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.garmelio.learnchinese.R

object NetworkUtils {

    /**
     * Returns true only when the context is non-null and there is an active network that reports
     * itself available. A null context or no active network gives false.
     */
    fun isNetworkConnected(context: Context?): Boolean {
        if (context != null) {
            val connectivityManager = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                return networkInfo.isAvailable
            }
        }
        return false
    }


    fun showSetNetworkDialog(context: Activity) {
        val builder = AlertDialog.Builder(context)
        // Inflated with no parent. The title, content and button texts are set on it before it
        // becomes the dialog's view.
        val customView = View.inflate(context, R.layout.dialog_choice_language_layout, null)
        // Some view ids come from the com.garmelio.mlearnchinese R class while the layout comes
        // from this package's R; both must hold matching ids.
        var textView = customView.findViewById<TextView>(com.garmelio.mlearnchinese.R.id.tvTitle)
        textView.text = "网络设置(Network settings)"
        textView = customView.findViewById(R.id.tvContent)
        textView.text = "网络不可用，请设置WiFi。Network is unavailable, please set up WiFi"
        builder.setView(customView)
        // Not cancelable, so the user must pick Exit or Set; Exit dismisses the dialog and
        // finishes the activity.
        builder.setCancelable(false)
        // The dialog is created before the listeners so that both click handlers can capture it
        // and dismiss it.
        val dialog: AlertDialog = builder.create()
        val btnNegative = customView.findViewById<Button>(com.garmelio.mlearnchinese.R.id.btnNavigate)
        val btnPositive = customView.findViewById<Button>(com.garmelio.mlearnchinese.R.id.btnPositive)
        btnNegative.text = "退出(Exit)"
        btnPositive.text = "设置(Set)"
        btnNegative.setOnClickListener {
            dialog.dismiss()
            context.finish()
        }
        // Opens Wi-Fi settings and closes the dialog, but leaves the activity running.
        // Connectivity is not checked again here.
        btnPositive.setOnClickListener {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            context.startActivity(intent)
            dialog.dismiss()
        }
        // The ?. call skips the background when the dialog has no window. The background is
        // applied before show.
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
        dialog.show()
    }
}
