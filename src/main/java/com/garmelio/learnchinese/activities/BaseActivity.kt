/*
 * Gives every screen a shared frame: it sets base_layout as the content view, inflates the
 * subclass layout from getLayoutId() into rlContent, and wraps the layout's Toolbar in a
 * WrapToolbar. Starting another activity and receiving a result slide screens right to left, and
 * finish() slides them back left to right. It also offers helpers for a toast that ignores empty
 * text and for showing or hiding the loading animation.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.views.WrapToolbar

import kotlinx.android.synthetic.main.base_layout.*

/**
 * 所有Activity基类
 * 封装Toolbar方法，属性等
 */

abstract class BaseActivity : AppCompatActivity() {
    private var mWrapToolbar: WrapToolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_layout)
        // Passing rlContent as parent with attachToRoot false gives the child rlContent's layout
        // params, and addView then attaches it explicitly.
        val view = layoutInflater.inflate(getLayoutId(), rlContent, false)
        rlContent.addView(view)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        mWrapToolbar = WrapToolbar(toolbar, this)
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.anim_in_right_left, R.anim.anim_out_right_left)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        overridePendingTransition(R.anim.anim_in_right_left, R.anim.anim_out_right_left)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.anim_in_left_right, R.anim.anim_out_left_right)
    }

    /**
     * 显示Toast提示
     *
     * @txt 文本
     * @duration 1:long 0:short
     */
    fun showToast(txt: String, duration: Int = Toast.LENGTH_LONG) {
        // Empty text shows nothing, so callers can pass an empty message safely.
        if (!TextUtils.isEmpty(txt)) {
            Toast.makeText(this, txt, duration).show()
        }
    }

    val toolbar: WrapToolbar
        // The JVM name keeps this getter from clashing with the explicit getToolbar() function,
        // which would otherwise have the same signature.
        @JvmName("wrapToolbar") get() = getToolbar()

    /**
     * 获取ToolBar对象
     */
    fun getToolbar(): WrapToolbar {
        // Creates and caches the wrapper if it is called before onCreate has set it.
        return mWrapToolbar ?: WrapToolbar(findViewById(R.id.toolbar), this).also { mWrapToolbar = it }
    }

    fun showLoading() {
        givLoading.visibility = View.VISIBLE
    }

    fun hideLoading() {
        givLoading.visibility = View.GONE
    }

    abstract fun getLayoutId(): Int
}
