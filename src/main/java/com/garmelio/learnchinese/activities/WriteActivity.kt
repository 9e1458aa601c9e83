/*
 * Lets the user practise writing a character. It reads the pinyin, GIF URL, user id, order numbers
 * and content from the launching intent, shows the pinyin, and wires three buttons. One button
 * returns to the character and word screen, one clears the writing view, and one records a "写"
 * learning entry and loads the GIF. The record update runs in a coroutine on the main dispatcher
 * tied to dataJob, which onDestroy cancels.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.utils.DataBusUtils

import kotlinx.android.synthetic.main.activity_write.*

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WriteActivity : BaseActivity(), View.OnClickListener {

    private lateinit var gifUrl: String
    private lateinit var openId: String
    private lateinit var content: String
    private var order = 1
    private var superOrder = 1

    //The main Coroutine job  // 当前的协程
    private val dataJob = Job()
    //The main coroutineScope // 根据具体情况切换线程
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)

    override fun getLayoutId() = R.layout.activity_write

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar.setNavigationIcon(R.drawable.bg_exercise_back)
                .setBackgroundResource(R.drawable.bg_exercise_title)
        init()
    }

    private fun init() {
        // The intent must carry extras, or !! throws; missing strings fall back to empty.
        val bundle = intent.extras!!
        gifUrl = bundle.getString("gifUrl","")
        val phonetic = bundle.getString("phonetic","")
        openId = bundle.getString("openId","")
        // getInt gives 0 for an absent key, which replaces the starting value of 1.
        superOrder = bundle.getInt("superOrder")
        order = bundle.getInt("order")
        content = bundle.getString("content","")
        tvPinYin.text = phonetic

        ivReturnWords.setOnClickListener(this)
        ivRewrite.setOnClickListener(this)
        ivDetermine.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            // These ids come from com.garmelio.mlearnchinese.R, not the R imported above, so
            // each case matches only if the two ids are equal.
            com.garmelio.mlearnchinese.R.id.ivReturnWords -> {
                startActivity(Intent(this,CharacterAndWordActivity::class.java))
            }
            com.garmelio.mlearnchinese.R.id.ivRewrite -> {
                writeView.reset()
            }
            com.garmelio.mlearnchinese.R.id.ivDetermine -> {
                updateLearnRecord()
                // The GIF starts loading at once, while the record update runs in its own
                // coroutine.
                Glide.with(this)
                        .load(gifUrl)
                        .into(ivGif)
            }
        }
    }

    /**
     * 更新学习记录
     */
    private fun updateLearnRecord() {
        coroutineScope.launch {
            // The loading indicator stays up until the DataBusUtils call returns, and hideLoading
            // then removes it.
            showLoading()
            DataBusUtils.updateLearnRecord(openId, superOrder = superOrder, order = order, module = "字", content = content, learnType = "写")
            hideLoading()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling dataJob cancels every coroutine launched in coroutineScope, including a
        // record update that is still pending.
        dataJob.cancel()
    }

}
