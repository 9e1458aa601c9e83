/*
 * Base class for the course fragments, tying a network fetch of the learn record to the fragment
 * lifecycle. Subclasses must set spUtils, openId, superOrder and order before onResume runs.
 * onResume launches a main-thread coroutine that fetches the record with those values and then
 * calls the subclass's updateLearnRecordInfo. Every launch hangs off one Job that onDestroy
 * cancels, and activity starts go through the host activity so each plays the slide animation.
 */
package com.garmelio.learnchinese.fragments

import android.content.Intent
import androidx.fragment.app.Fragment
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.Record
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BaseFragment : Fragment() {

    protected lateinit var spUtils: SPUtils
    protected lateinit var openId: String
    protected lateinit var superOrder: String
    protected lateinit var order: String
    protected var learnRecord: Record? = null
    /**
     * Subclasses overwrite this from the "isFirstWord" preference whenever an item is tapped.
     */
    protected var isFirst = true

    private val dataJob = Job()
    protected val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)

    abstract fun updateLearnRecordInfo()

    override fun onResume() {
        super.onResume()
        coroutineScope.launch {
            // toInt throws if a stored order is not numeric; the default "1" becomes 1.
            learnRecord = DataBusUtils.getLearnRecordFromNet(openId,
                superOrder.toInt(), order.toInt())
            updateLearnRecordInfo()
        }
    }

    override fun startActivity(intent: Intent?) {
        // When the fragment is detached, activity is null and the start is skipped.
        activity?.let {activity ->
            activity.startActivity(intent)
            // overridePendingTransition has to follow the start call so that it applies to this
            // transition.
            activity.overridePendingTransition(R.anim.anim_in_right_left,
                R.anim.anim_out_right_left)
        }
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        activity?.let {activity ->
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.anim_in_right_left,
                R.anim.anim_out_right_left)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the shared Job cancels every coroutine launched on coroutineScope, including
        // a pending fetch.
        dataJob.cancel()
    }
}
