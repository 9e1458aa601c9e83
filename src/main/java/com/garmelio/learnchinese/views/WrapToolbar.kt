/*
 * Sets a layout Toolbar as the activity's support action bar and puts a centered title TextView in
 * place of the standard title. The constructor shows the up arrow, hides the built-in title and
 * makes the navigation button finish the activity. The setters forward to the toolbar or action
 * bar and return this, so calls can be chained.
 */
package com.garmelio.learnchinese.views

import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.garmelio.learnchinese.R

class WrapToolbar(toolbar: Toolbar, activity: AppCompatActivity) {

    private val mActivity = activity

    private val mToolbar = toolbar

    private val mActionBar: ActionBar

    private val mCenterTitle: TextView

    init {
        // This must run before supportActionBar is read, or that value would still be null and the
        // !! below would throw.
        mActivity.setSupportActionBar(mToolbar)
        // 获取ActionBar
        mActionBar = mActivity.supportActionBar!!
        // 显示默认的返回键
        mActionBar.setDisplayHomeAsUpEnabled(true)
        mActionBar.setDisplayShowTitleEnabled(false)

        // The toolbar layout must contain a TextView with the id tvTitle, or this non-null field
        // can't be assigned.
        mCenterTitle = mToolbar.findViewById(R.id.tvTitle)

        //设置默认的返回按钮点击事件
        mToolbar.setNavigationOnClickListener {
            // Default back behavior closes the activity; setNavigationOnClickListener replaces it.
            mActivity.finish()
        }
    }

    fun setNavigationOnClickListener(listener: View.OnClickListener): WrapToolbar {
        mToolbar.setNavigationOnClickListener(listener)
        return this
    }

    fun setNavigationIcon(@DrawableRes resId: Int): WrapToolbar {
        mToolbar.setNavigationIcon(resId)
        return this
    }

    fun setDisplayHomeAsUpEnabled(enabled: Boolean): WrapToolbar {
        mActionBar.setDisplayHomeAsUpEnabled(enabled)
        return this
    }

    fun hide(): WrapToolbar {
        mActionBar.hide()
        return this
    }

    fun setBackgroundResource(@DrawableRes resId: Int): WrapToolbar {
        mToolbar.setBackgroundResource(resId)
        return this
    }

    fun setCenterTitle(title: CharSequence): WrapToolbar {
        mCenterTitle.text = title
        return this
    }

    fun setCenterTitle(@StringRes resId: Int): WrapToolbar {
        mCenterTitle.setText(resId)
        return this
    }
}
